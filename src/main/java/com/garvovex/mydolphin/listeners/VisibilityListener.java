/*
 * Pair of no-argument callbacks for hide and show events.
 */
package com.garvovex.mydolphin.listeners;

public interface VisibilityListener {

    void onHide();

    void onShow();
}
