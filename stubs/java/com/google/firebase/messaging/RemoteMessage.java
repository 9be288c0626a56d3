// Stand-in for Firebase Cloud Messaging's RemoteMessage, for running under Robolectric on this
// machine. The real one carries a push message delivered by Play services; this one is built by
// the host (a test) from the message's data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The data payload: empty, never null, when the message has none. */
    public Map<String, String> getData() {
        return data;
    }
}
