package com.elbelor.sdk.ad.adapter;

/**
 * Google AdX (com.google.android.gms.ads), registered only when that SDK is in the app.
 */
class GoogleAdXAdapter extends PassOnAdapter {
}
