/*
 * Names the VAST playback events the SDK tracks and maps a Tracking element's event attribute onto
 * them.
 */
package com.elbelor.sdk.ad.vast;

public class Tracking {
    public enum Event {
        CreativeView, Start, FirstQuartile, Midpoint, ThirdQuartile, Complete, Mute, Unmute, Pause, Rewind, Resume, Close, Collapse;

        /**
         * The event named by a VAST Tracking element, or null for one the SDK does not report.
         * VAST 3's closeLinear is Close.
         */
        static Event fromVastName(String name) {
            // Matching ignores case, so "firstQuartile" finds FirstQuartile; a null name matches
            // nothing and gives null.
            String known = "closeLinear".equals(name) ? "close" : name;
            for (Event event : values()) {
                if (event.name().equalsIgnoreCase(known)) {
                    return event;
                }
            }
            return null;
        }
    }
}
