// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/** A full-screen ad shows once, as a full-screen Dialog holding its placeholder. */
public class FullScreenAd {
    private final int colour;
    private FullScreenContentCallback callback;
    private boolean shown = false;
    protected Dialog dialog;

    protected FullScreenAd(int colour) {
        this.colour = colour;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Posts the show; onOpen runs once the dialog is open. */
    protected void open(Activity activity, Runnable onOpen) {
        // With no callback set, this throws NullPointerException, unlike the SDK, where a
        // FullScreenContentCallback is optional.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown || activity.isFinishing()) {
                callback.onAdFailedToShowFullScreenContent(new AdError("The ad was already shown or the activity is finishing"));
                return;
            }
            shown = true;
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView placeholder = StandIn.placeholder(activity, colour);
            placeholder.setOnClickListener(view -> callback.onAdClicked());
            dialog.setContentView(placeholder);
            dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
            dialog.show();
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            onOpen.run();
        });
    }
}
