/*
 * Shows a push as a screen built in code from a PushModel serialized in the "vp_push_data" extra.
 * The screen holds a title, an optional image loaded in the background, a message and a row of two
 * equal-width buttons. The views reuse the framework's android.R.id ids. Each button carries one
 * action string, and handleAction sends the opened broadcast only for the open action, then always
 * finishes.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelor.sdk.push.PushBroadcastReceiver;
import com.elbelor.sdk.push.PushModel;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.ImageUtils;

/**
 * Shows the push handed in "vp_push_data": title, image, message and its two buttons. Open does
 * what a tap on the push's notification does; close only closes.
 */
public class VPPopupActivity extends Activity {
    private PushModel push;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because every later step reads push without a null check.
        push = (PushModel) getIntent().getSerializableExtra("vp_push_data");
        DipUtils.init(this);
        // These 16 dip are used on all four sides of the layout and above and below the message.
        int padding = DipUtils.convertDipToPixel(16);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setTextSize(20);
        title.setText(push.getTitle());
        layout.addView(title);

        if (push.hasImage()) {
            final ImageView image = new ImageView(this);
            image.setId(android.R.id.icon);
            image.setAdjustViewBounds(true);
            layout.addView(image);
            // The image view is added empty right away so it keeps its place between title and
            // message. The listener is not assumed to run on the UI thread, so the bitmap is set
            // only through runOnUiThread.
            ImageUtils.loadBitmapAsync(push.getImageUrl(), new ImageUtils.ImageLoadedListener() {
                @Override
                public void loaded(final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }

        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setPadding(0, padding, 0, padding);
        message.setText(push.getMessage());
        layout.addView(message);

        LinearLayout buttons = new LinearLayout(this);
        // Both buttons get width 0 and weight 1, so they split the row equally whatever their
        // text; the negative one (button2) sits left of the positive one (button1).
        buttons.addView(button(android.R.id.button2, push.getNegativeText(), push.getNegativeAction()),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(android.R.id.button1, push.getPositiveText(), push.getPositiveAction()),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);

        setContentView(layout);
    }

    /**
     * action is final so the click listener can hold it; each button passes its own action string
     * to handleAction.
     */
    private Button button(int id, String text, final String action) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(action);
            }
        });
        return button;
    }

    /**
     * "elbelor://open" sends the broadcast the notification's tap sends; every action closes.
     */
    private void handleAction(String action) {
        // The constant comes first, so a null action skips the broadcast and simply reaches
        // finish.
        if ("elbelor://open".equals(action)) {
            Intent intent = new Intent(PushBroadcastReceiver.ACTION_NOTIFICATION_OPENED);
            intent.putExtra("vp_push_data", push);
            intent.putExtra("vp_package_name", getPackageName());
            // setPackage limits the broadcast to receivers in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
