package com.elbelor.sdk.ad.vast;

public class Tracking {
    public enum Event {
        CreativeView, Start, FirstQuartile, Midpoint, ThirdQuartile, Complete, Mute, Unmute, Pause, Rewind, Resume, Close, Collapse
    }
}
