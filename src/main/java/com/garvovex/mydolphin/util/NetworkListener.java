/*
 * Callback pair for reacting to a network connection being gained or lost.
 */
package com.garvovex.mydolphin.util;

public interface NetworkListener {
    public void networkConnected();
    public void networkDisconnected();
}
