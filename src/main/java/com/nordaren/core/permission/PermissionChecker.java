/*
 * Links checkers into a singly linked chain through setNext. check walks the chain recursively and
 * stops at the first refusal, so later checkers never see a refused request. The chain must end in
 * a checker whose next is null.
 */
package com.nordaren.core.permission;

public abstract class PermissionChecker {
    private PermissionChecker next;

    public void setNext(PermissionChecker next) {
        this.next = next;
    }

    /**
     * Allowed only when this checker and every checker after it allow the request.
     */
    public boolean check(ActionRequest request) {
        return isAllowed(request) && (next == null || next.check(request));
    }

    protected abstract boolean isAllowed(ActionRequest request);
}
