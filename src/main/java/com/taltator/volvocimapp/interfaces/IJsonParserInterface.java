/*
 * Callback contract for receiving a parsed JSON response tagged with its web service name.
 */
package com.taltator.volvocimapp.interfaces;

import org.json.JSONObject;

public interface IJsonParserInterface {
    void parseJsonResult(JSONObject response, String webserviceName);
}
