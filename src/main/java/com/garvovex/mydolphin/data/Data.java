/*
 * Declares a public class with no fields or methods.
 */
package com.garvovex.mydolphin.data;

public class Data
{
}
