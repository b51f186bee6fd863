/*
 * Declares one no-argument callback, onServiceUpdateStatus, for implementers to act on.
 */
package com.garvovex.mydolphin.views;

public interface ViewUpdater {

	// Public functions
	
	public void onServiceUpdateStatus();

}
