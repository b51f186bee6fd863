/*
 * Declares no fields, so Gson maps the request object in LoginResponse to an empty instance.
 */
package com.garvovex.mydolphin.data;

public class Request {
}
