// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** Once loaded, shows an amber placeholder of its size. */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignores the ID; the real AdView keeps it and needs it set, with a size, before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandIn.load(getContext(), new AdLoadCallback<AdView>() {
            @Override
            public void onAdLoaded(AdView ad) {
                float density = getResources().getDisplayMetrics().density;
                addView(StandIn.placeholder(getContext(), Color.rgb(255, 213, 79)),
                        new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(loadAdError);
                }
            }
        }, () -> this);
    }
}
