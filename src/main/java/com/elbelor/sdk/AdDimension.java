/*
 * The ad formats the SDK knows; INTERSTITIAL is the only one.
 */
package com.elbelor.sdk;

public enum AdDimension {
    INTERSTITIAL
}
