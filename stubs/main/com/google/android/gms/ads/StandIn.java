// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.function.Supplier;

/** What the stand-in's ads share: loading, and the placeholder that an ad shows. */
public final class StandIn {
    private StandIn() {
    }

    /** Posts the answer: a new ad when a connected network is active at delivery, else an error. */
    public static <AdT> void load(Context context, AdLoadCallback<AdT> callback, Supplier<AdT> newAd) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                callback.onAdLoaded(newAd.get());
            } else {
                callback.onAdFailedToLoad(new LoadAdError("No connected network: the ad could not load"));
            }
        });
    }

    /** One solid colour with the word "Ad" in black. */
    public static TextView placeholder(Context context, int colour) {
        TextView view = new TextView(context);
        view.setBackgroundColor(colour);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setText("Ad");
        return view;
    }
}
