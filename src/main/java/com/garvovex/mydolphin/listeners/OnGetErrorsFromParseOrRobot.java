/*
 * Single-method callback; onGetErrors() takes no arguments, so it only signals an event.
 */
package com.garvovex.mydolphin.listeners;

public interface OnGetErrorsFromParseOrRobot{
    void onGetErrors();
}
