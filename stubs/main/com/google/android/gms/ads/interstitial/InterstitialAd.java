// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.StandIn;

/** Its placeholder is light blue. */
public class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
        super(Color.rgb(144, 202, 249));
    }

    /**
     * Ignores adUnitId and request, which the SDK uses to fetch the ad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandIn.load(context, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        open(activity, () -> { });
    }
}
