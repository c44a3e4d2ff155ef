/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package com.pelrelio.service.test;

public interface ServiceListener {
}
