/*
 * Builds a custom event for "/event": the action is set at construction, and the optional setters
 * each return this so they chain before send.
 */
package com.elbelor.sdk.request;

import org.json.JSONObject;

import java.util.Map;

public class CustomEventRequest extends Request {
    public CustomEventRequest(String action) {
        super("/event");
        params.put("action", action);
    }

    public CustomEventRequest category(String category) {
        params.put("category", category);
        return this;
    }

    public CustomEventRequest label(String label) {
        params.put("label", label);
        return this;
    }

    public CustomEventRequest value(String value) {
        params.put("value", value);
        return this;
    }

    /**
     * The named event's values, as one JSON object.
     */
    public CustomEventRequest values(Map<String, String> values) {
        // A null map adds nothing; a later call replaces the earlier "values".
        if (values != null) {
            params.put("values", new JSONObject(values).toString());
        }
        return this;
    }
}
