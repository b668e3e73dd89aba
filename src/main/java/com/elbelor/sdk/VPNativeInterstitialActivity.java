/*
 * Builds a native interstitial screen from the ad's "native" JSON, which arrives as a Parcelable
 * Ad inside the intent's "bundle" extra. onCreate stacks icon, title, text, image and the
 * call-to-action button into one vertical LinearLayout. Every tappable part shares one listener
 * that hands the tap to VPInterstitialActivity.tap. The close button and the back key both leave
 * through VPInterstitialActivity.close with the ad's placement. onStart and onStop report the
 * activity to the ElbeLor singleton.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelor.sdk.ad.Ad;

import org.json.JSONObject;

/**
 * Shows a native ad's parts (icon, title, text, image, button) laid out by the SDK, with a close
 * button. The ad comes in extra "bundle" / "param_ad".
 */
public class VPNativeInterstitialActivity extends Activity {
    Ad ad;
    /**
     * Created in onCreate before addImage and addText run, since both append to it; the order of
     * their calls is the on-screen order from top to bottom.
     */
    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getIntent().getBundleExtra("bundle");
        // getParcelable goes through Ad.CREATOR, which yields null when the stored JSON cannot be
        // parsed, so that case also ends in finish below.
        ad = extra == null ? null : (Ad) extra.getParcelable("param_ad");
        if (ad == null || ad.getNativeInterstitial() == null) {
            finish();
            // finish() does not stop onCreate, so without this return the code below would read a
            // null ad or native part.
            return;
        }
        JSONObject n = ad.getNativeInterstitial();
        View.OnClickListener tap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPInterstitialActivity.tap(VPNativeInterstitialActivity.this, ad, null);
            }
        };
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.DKGRAY);
        // optString gives an empty string for a missing key, so each view is still added and keeps
        // its place in the layout.
        addImage(n.optString("icon"), tap);
        addText(n.optString("title"));
        addText(n.optString("text"));
        addImage(n.optString("image"), tap);
        Button button = new Button(this);
        button.setText(n.optString("button"));
        button.setOnClickListener(tap);
        layout.addView(button);
        Button close = new Button(this);
        close.setText(LocaleMap.CLOSE.getLocalizedMessage(this));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPInterstitialActivity.close(VPNativeInterstitialActivity.this, ad.getPlacement());
            }
        });
        layout.addView(close);
        setContentView(layout);
    }

    private void addImage(String url, View.OnClickListener tap) {
        ImageView image = new ImageView(this);
        // The bitmap is taken from VPInterstitialActivity.cachedBitmap rather than downloaded
        // here; Ad.getAssetUrls lists the same "icon" and "image" keys of the native part for
        // download beforehand.
        image.setImageBitmap(VPInterstitialActivity.cachedBitmap(this, url));
        image.setOnClickListener(tap);
        layout.addView(image);
    }

    private void addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        layout.addView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElbeLor.getInstance().onStop(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never simply finishes the activity; it takes the same close
        // path as the close button.
        VPInterstitialActivity.close(this, ad.getPlacement());
    }
}
