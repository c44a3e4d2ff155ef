/*
 * Callback the play controls fire to leave the play page.
 */
package com.pelrelio.activity.play;

public interface ExitListener {
    void onExit();
}
