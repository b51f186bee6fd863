/*
 * Declares a single completion hook that receives a result object and an Error.
 */
package com.garvovex.mydolphin.data;

public interface Callback
{
	public abstract void onComplete( Object result, Error e );
}
