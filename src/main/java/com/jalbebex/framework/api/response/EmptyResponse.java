/*
 * Has no fields, so Gson reads any JSON object into it and keeps nothing.
 */
package com.jalbebex.framework.api.response;

public class EmptyResponse {
}
