/*
 * Single-method callback interface; errorGetting128() takes no arguments, signalling only.
 */
package com.garvovex.mydolphin.listeners;

public interface OnErrorIn128Listener {

    void errorGetting128();

}
