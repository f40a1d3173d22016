// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandIn;

/** Its placeholder is light green; the reward comes when the ad is still open 15 s after it opened. */
public class RewardedAd extends FullScreenAd {
    static final long VIDEO_MILLIS = 15_000;

    private RewardedAd() {
        super(Color.rgb(165, 214, 167));
    }

    /**
     * Ignores adUnitId and request, which the SDK uses to fetch the ad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandIn.load(context, callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        open(activity, () -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing()) {
                listener.onUserEarnedReward(new RewardItem());
            }
        }, VIDEO_MILLIS));
    }
}
