package com.garvovex.mydolphin.data;

/**
 * One entry of the register request body (see RegisterRequestRetardedWrapper).
 */
public class RegisterRequest {
}
