/*
 * Gives the service read access to the activity's storage snapshot and opened chat id.
 */
package com.evrezo.halwarsingnetchat;

import org.json.JSONObject;

public interface ServiceCallbacks {
    JSONObject getChatsp();
    String getOpenedChatId();
}
