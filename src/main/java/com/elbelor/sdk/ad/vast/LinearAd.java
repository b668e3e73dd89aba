/*
 * Builds a linear video creative out of a VAST Linear element and then, during playback, fires its
 * quartile tracking. VideoAd.parse calls parse with the Ad's impression URLs; afterwards the
 * player calls checkVideoPlayingRate with each position, which hands each newly reached mark to
 * VastUtils.sendTrackingEvent. The reached set is the per-ad state that limits every mark to a
 * single request.
 */
package com.elbelor.sdk.ad.vast;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * A VAST Linear creative: its first media file, duration, tracking and click URLs.
 */
public class LinearAd {
    /**
     * Order matters: index i stands for the (i + 1)th quarter of the video.
     */
    private static final Tracking.Event[] MARKS = {
            Tracking.Event.FirstQuartile, Tracking.Event.Midpoint, Tracking.Event.ThirdQuartile, Tracking.Event.Complete};

    public String mediaFileUrl;
    /** In milliseconds. */
    public int duration;
    public final EnumMap<Tracking.Event, ArrayList<String>> trackings = new EnumMap<Tracking.Event, ArrayList<String>>(Tracking.Event.class);
    public String clickThrough;
    public ArrayList<String> clickTrackings = new ArrayList<String>();
    /** The click-throughs that lead to an app's store page. */
    public ArrayList<String> downloadableThroughs = new ArrayList<String>();
    private String creativeAdId;
    private final EnumSet<Tracking.Event> reached = EnumSet.noneOf(Tracking.Event.class);

    /**
     * The ad's Impression URLs are requested with its creativeView.
     */
    static LinearAd parse(Element linear, ArrayList<String> impressions) {
        LinearAd ad = new LinearAd();
        Element creative = (Element) linear.getParentNode();
        // getAttribute gives "" when id is absent as well.
        ad.creativeAdId = creative.hasAttribute("AdID") ? creative.getAttribute("AdID") : creative.getAttribute("id");
        ArrayList<String> media = VideoAd.texts(linear, "MediaFile");
        ad.mediaFileUrl = media.isEmpty() ? null : media.get(0);
        // A Linear with no non-empty Duration makes get(0) throw, so the whole parse throws.
        ad.duration = parseDuration(VideoAd.texts(linear, "Duration").get(0));
        // Tracking elements whose event is creativeView are appended below to this same
        // impressions list.
        ad.trackings.put(Tracking.Event.CreativeView, impressions);
        NodeList nodes = linear.getElementsByTagName("Tracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Tracking.Event event = Tracking.Event.fromVastName(((Element) nodes.item(i)).getAttribute("event"));
            if (event != null) {
                if (!ad.trackings.containsKey(event)) {
                    ad.trackings.put(event, new ArrayList<String>());
                }
                ad.trackings.get(event).add(nodes.item(i).getTextContent().trim());
            }
        }
        ArrayList<String> throughs = VideoAd.texts(linear, "ClickThrough");
        ad.clickThrough = throughs.isEmpty() ? null : throughs.get(0);
        ad.clickTrackings = VideoAd.texts(linear, "ClickTracking");
        // Only the first click-through is checked for a store link.
        if (ad.clickThrough != null && (ad.clickThrough.startsWith("market://") || ad.clickThrough.contains("play.google.com"))) {
            ad.downloadableThroughs.add(ad.clickThrough);
        }
        return ad;
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds.
     */
    private static int parseDuration(String text) {
        String[] parts = text.split(":");
        // Example: "00:01:30.5" gives (0 * 60 + 1) * 60 + 30.5 = 90.5 seconds, rounded to 90500
        // ms.
        double seconds = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Double.parseDouble(parts[2]);
        return (int) Math.round(seconds * 1000);
    }

    public String getCreativeAdId() {
        return creativeAdId;
    }

    /**
     * Requests each quartile and the completion once, when the position reaches it. A duration of
     * 0 or less stands for the end of the video.
     */
    public void checkVideoPlayingRate(Context context, int position, int duration) {
        for (int i = 0; i < MARKS.length; i++) {
            // Casting to long keeps position * 4 from overflowing int. Example: duration 20000,
            // position 10000 gives 40000, which reaches 20000 and 40000 but not 60000, so
            // FirstQuartile and Midpoint fire; reached.add returns false for a mark already sent.
            if ((duration <= 0 || (long) position * MARKS.length >= (long) duration * (i + 1)) && reached.add(MARKS[i])) {
                VastUtils.sendTrackingEvent(context, this, MARKS[i], position);
            }
        }
    }
}
