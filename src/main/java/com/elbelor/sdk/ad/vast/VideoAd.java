package com.elbelor.sdk.ad.vast;

/**
 * SKELETON: the parsed VAST Ad.
 */
public class VideoAd {
    public String id;
    public String errorUri;
    public LinearAd linearAd;

    public static VideoAd parse(String xml) throws Exception {
        throw new Exception("TODO");
    }
}
