/*
 * Passes objects to activities through a process-wide map, keyed by activity class name plus a
 * counter, so the objects are never serialised. Both methods lock the class, so puts and pops from
 * any thread work on the same map. An entry that is never popped stays in the map.
 */
package com.elbelor.sdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands an object to an activity that is about to start: the starter puts it and passes the index
 * in the Intent, and the activity pops it once.
 */
public class ActivityMetadataManager {
    private static final Map<String, Object> metadata = new HashMap<String, Object>();
    private static int nextIndex = 0;

    public static synchronized int putMetadata(Class<?> activityClass, Object data) {
        // The counter is shared by all classes and never reset, so each index is used once per
        // process; keys look like "SomeActivity#3" with the full class name.
        int index = nextIndex++;
        metadata.put(activityClass.getName() + "#" + index, data);
        return index;
    }

    public static synchronized Object popMetadata(Class<?> activityClass, int index) {
        // An unknown index, or one already popped, gives null.
        return metadata.remove(activityClass.getName() + "#" + index);
    }
}
