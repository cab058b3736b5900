// Stand-in for the Dorderia marketing SDK's action metadata: type and details of a reported action.
package com.dorderia;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaActionMetaData {

    private final JSONObject fields = new JSONObject();

    private void put(String key, String value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setActionType(String actionType) {
        put("Action Type", actionType);
    }

    public void setActionDetails(String actionDetails) {
        put("Action Details", actionDetails);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
