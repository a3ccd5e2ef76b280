/*
 * Has no fields, so Gson maps any JSON object into it without reading a value.
 */
package com.jalbebex.framework.service.cloud.profile.model.response;

public class EmptyProfileBase {

}
