/*
 * Adds the JSON Parameters payload to the fields inherited from BaseRequestLoadBill.
 */
package net.fentalio.vsfa.v002v.entity;

import com.google.gson.JsonObject;

public class RequestLoadBill extends BaseRequestLoadBill{
    public JsonObject Parameters;
}
