package com.elbelor.sdk.ad.adapter;

/**
 * Facebook Audience Network (com.facebook.ads), registered only when that SDK is in the app.
 */
class FacebookAudienceNetworkAdapter extends PassOnAdapter {
}
