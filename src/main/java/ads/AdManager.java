/*
 * Wraps the Google Mobile Ads SDK for a Cocos game activity: it initializes the SDK, loads and
 * shows a bottom banner, an interstitial and a rewarded ad, and reports readiness and close
 * results to the game as key/value pairs through AppActivity.setEventToCocos. initAds must run
 * first, because it stores the context every other method casts to AppActivity, and loads proceed
 * only after the SDK's asynchronous init callback sets sdkInitialized. The interstitial and
 * rewarded loaders never run at once; each one's completion or failure starts the other when that
 * ad is missing. Devices under 2000 MB of total RAM skip banners and interstitials.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.cocos.game.AppActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One shared instance holds all ad state; callers reach it through getInstance and never construct
 * it with a context, so the context lives in a static field filled by initAds.
 */
public class AdManager extends RewardedAdLoadCallback {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static AdManager instance;
    /**
     * Must be the game's AppActivity, since every event, UI-thread post and show call casts it to
     * that type; it stays null until initAds runs.
     */
    private static Context appContext;
    // The banner view
    private AdView bannerView = null;
    /**
     * Assigned only inside the UI-thread runnable posted by loadBanner, so it can still be null
     * for a short time after bannerRequested becomes true.
     */
    private LinearLayout bannerContainer = null;

    // The rewarded ad
    public RewardedAd rewardedAd = null;
    /**
     * True from the moment loadRewardedAd commits to a request until either load callback fires;
     * loadInterstitial checks it so that the two ad types never load together.
     */
    public boolean rewardLoading = false;

    // The interstitial ad
    public InterstitialAd interstitialAd = null;
    /**
     * The interstitial counterpart of rewardLoading, checked by loadRewardedAd for the same mutual
     * exclusion.
     */
    public boolean interstitialLoading = false;

    private String rewardUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private String interstitialUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private String bannerUnitId = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * Set only by checkLowEndDevice; when true, banner and interstitial loads and banner show/hide
     * calls return early, while rewarded ads are unaffected.
     */
    private boolean lowEndDevice = false;
    /**
     * Flipped once by the MobileAds init callback; until then every load returns without retrying,
     * so the game has to ask again later.
     */
    private boolean sdkInitialized = false;
    /**
     * Set by the reward callback during show and read on dismissal to pick between GET_REWARD and
     * GET_NULL; loadRewardedAd clears it for the next ad.
     */
    private boolean rewardEarned = false;
    /**
     * Latched on the first real banner load and never cleared in this class, so the banner view is
     * built at most once.
     */
    private boolean bannerRequested = false;

    /**
     * Each failed load adds one; once a counter reaches 10 that ad type stops loading, and nothing
     * in this class resets it, so the cap lasts for the life of the process.
     */
    private int rewardLoadFailures = 0;
    private int interstitialLoadFailures = 0;

    /**
     * Uppercases only the manufacturer, so "abc" and "x1" give "ABC x1"; an empty manufacturer
     * yields "" even when the model is set.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (TextUtils.isEmpty(manufacturer)) {
            return "";
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    // The static method controlling access to the singleton instance.
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }

        return instance;
    }

    /**
     * Answers on the CHECK_INTERSTITIAL_READY key; with no network it reports not ready and
     * returns without trying to load.
     */
    public void checkInterstitialReady() {
        if (!AppActivity.isNetworkConnected()) {
            Log.d("AdManager", "没有网络,插屏没有准备好");
            ((AppActivity) appContext).setEventToCocos("CHECK_INTERSTITIAL_READY", "INTERSTITIAL_UN_READY");
            return;
        }

        // A cached ad still counts as not ready if the SDK has not finished initializing.
        if (interstitialAd == null || !sdkInitialized) {
            Log.d("AdManager", "插屏没有准备好");
            ((AppActivity) appContext).setEventToCocos("CHECK_INTERSTITIAL_READY", "INTERSTITIAL_UN_READY");
        } else {
            Log.d("AdManager", "插屏准备就绪");
            ((AppActivity) appContext).setEventToCocos("CHECK_INTERSTITIAL_READY", "INTERSTITIAL_READY");
        }

        // Kicks off a load only when nothing is cached or in flight; loadInterstitial may still
        // decline for low-end devices, the failure cap or a rewarded load in progress.
        if (interstitialAd == null && !interstitialLoading) {
            Log.d("AdManager", "插屏为空，也没在load");
            loadInterstitial();
        }
    }

    /**
     * Same flow as checkInterstitialReady, answered on the CHECK_REWARD_READY key.
     */
    public void checkRewardReady() {
        if (!AppActivity.isNetworkConnected()) {
            Log.d("AdManager", "没有网络,视频没有准备好");
            ((AppActivity) appContext).setEventToCocos("CHECK_REWARD_READY", "REWARD_UN_READY");
            return;
        }
        if (rewardedAd == null || !sdkInitialized) {
            Log.d("AdManager", "视频没有准备好");
            ((AppActivity) appContext).setEventToCocos("CHECK_REWARD_READY", "REWARD_UN_READY");
        } else {
            Log.d("AdManager", "视频准备就绪");
            ((AppActivity) appContext).setEventToCocos("CHECK_REWARD_READY", "REWARD_READY");
        }

        if (rewardedAd == null && !rewardLoading) {
            Log.d("AdManager", "视频为空，也没在load");
            loadRewardedAd();
        }
    }

    /**
     * Reads total memory through the hidden android.os.Process.readProcLines method by reflection;
     * any reflection exception is only printed, leaving lowEndDevice false, so such devices are
     * treated as normal.
     */
    public void checkLowEndDevice() {
        try {
            Class processClass = Class.forName("android.os.Process");
            Method readProcLines = processClass.getMethod("readProcLines", new Class[]{String.class, String[].class, long[].class});
            String[] memInfoFields = new String[]{"MemTotal:", "MemFree:", "Buffers:", "Cached:"};
            long[] memInfoValues = new long[]{30, -30, 0, 0};

            if(readProcLines != null) {
                // On return, memInfoValues holds the values read for the four memInfoFields, in kB.
                readProcLines.invoke(null, "/proc/meminfo", memInfoFields, memInfoValues);
                // All four fields are logged in MB, but only MemTotal at index 0 decides the flag.
                for (int i = 0; i < memInfoFields.length; ++i) {
                    Log.d("GetFreeMem", memInfoFields[i] + " : " + memInfoValues[i] / 1024);
                    if (i == 0) {
                        // kB divided by 1024 gives MB: 1,900,000 kB becomes 1855, below 2000, so
                        // the device is low end; 3,000,000 kB becomes 2929 and is not.
                        int totalMem = (int) (memInfoValues[i] / 1024);
                        if (totalMem < 2000) {
                            lowEndDevice = true;
                        }
                    }
                }
            } else {
                Log.d("GetFreeMem", "readProcLines=null");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding keeps the container in the layout and only makes it invisible, so showBanner can
     * reveal it again without a reload.
     */
    public void hideBanner() {
        if (lowEndDevice) {
            Log.d("AdManager", "低端机不隐藏banneer");
            return;
        }

        if (!sdkInitialized) {
            return;
        }
        if (bannerContainer == null) {
            return;
        }
        ((AppActivity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AdManager", "隐藏BannerAd");
                bannerContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Stores the context before anything else, because checkLowEndDevice and every later call
     * depend on it; the low-end check runs synchronously, while SDK readiness arrives later
     * through the callback.
     */
    public void initAds(Context ctx) {
        appContext = ctx;
        Log.d("AdManager", "机型是=" + getDeviceName().toLowerCase());
        checkLowEndDevice();
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                sdkInitialized = true;
                Log.d("AdManager", "广告SDK初始化完毕");
            }
        });

    }

    /**
     * The network, low-end and init checks come before bannerRequested is latched, so a call that
     * bails early can be repeated later.
     */
    public void loadBanner() {
        if(!AppActivity.isNetworkConnected()){
            return;
        }

        if (lowEndDevice) {
            Log.d("AdManager", "低端机不加载banner");
            return;
        }

        Log.d("AdManager", "加载BannerAd...");

        if (!sdkInitialized) {
            return;
        }

        if (bannerRequested) {
            return;
        }
        bannerRequested = true;


        Log.d("AdManager", "banner进入正常加载逻辑");

        ((AppActivity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View creation and addContentView must happen on the UI thread, hence the posted
                // runnable.
                bannerView = new AdView(appContext);
                bannerView.setAdSize(AdSize.BANNER);
                bannerView.setAdUnitId(bannerUnitId);
                // 创建LinearLayout作为父容器
                bannerContainer = new LinearLayout(appContext);
                bannerContainer.setOrientation(LinearLayout.VERTICAL);

                bannerContainer.addView(bannerView);
                bannerView.loadAd(new AdRequest.Builder().build());
                // Full width, wrapped height and bottom gravity pin the banner to the bottom edge
                // of the activity's content.
                FrameLayout.LayoutParams adViewContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                adViewContainerParams.gravity = Gravity.BOTTOM;
                ((AppActivity) appContext).addContentView(bannerContainer, adViewContainerParams);
                // The banner starts hidden even after loading; it appears only when showBanner is
                // called again.
                bannerContainer.setVisibility(View.INVISIBLE);

                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d("AdManager", "banner加载完成--------READY");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d("AdManager", "banner加载失败");
                    }
                });
            }
        });
    }

    public void loadInterstitial() {
        if(!AppActivity.isNetworkConnected()){
            return;
        }

        if (lowEndDevice) {
            Log.d("AdManager", "低端机 不load插屏");
            return;
        }

        Log.d("AdManager", "加载插屏...");
        if (!sdkInitialized) {
            return;
        }

        if (interstitialLoadFailures >= 10) {
            return;
        }

        if (interstitialLoading) {
            return;
        }

        if (rewardLoading) {
            Log.d("AdManager", "视频正在加载，先不加载插屏");
            return;
        }

        // Dropping the old ad first makes checks report not ready while the new request is in
        // flight.
        interstitialAd = null;
        interstitialLoading = true;

        Log.d("AdManager", "插屏进入正常加载逻辑");

        ((AppActivity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(appContext, interstitialUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                        Log.d("AdManager", "插屏加载完成--------READY");
                        interstitialAd = loadedAd;
                        interstitialLoading = false;

                        // Chains into the rewarded loader now that the interstitial slot is free,
                        // so both caches fill one after the other.
                        if (rewardedAd == null) {
                            Log.d("AdManager", "插屏加载完毕，开始加载插屏");
                            loadRewardedAd();
                        }

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("AdManager", "插屏关闭");
                                ((AppActivity) appContext).setEventToCocos("CLOSE_INTERSTITIAL", "GET_REWARD");
                                // After a close the ad is used up, so a fresh load begins right
                                // away.
                                loadInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("AdManager", "插屏展示失败，重新加载插屏");
                                ((AppActivity) appContext).setEventToCocos("CLOSE_INTERSTITIAL", "GET_REWARD");
                                loadInterstitial();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("AdManager", "插屏加载失败");
                        Log.d("AdManager", loadAdError.getMessage());
                        // Bumping the counter before the retry below is what eventually stops the
                        // loop at 10 failures.
                        interstitialLoadFailures++;
                        interstitialLoading = false;
                        if (rewardedAd == null) {
                            Log.d("AdManager", "插屏加载失败，先加载视频");
                            // Starting the rewarded load first sets rewardLoading, so the
                            // loadInterstitial call just below returns at once; the interstitial
                            // retry then comes from the rewarded callbacks.
                            loadRewardedAd();
                        }
                        loadInterstitial();
                    }
                });
            }
        });
    }

    public void loadRewardedAd() {
        if(!AppActivity.isNetworkConnected()){
            return;
        }

        if (!sdkInitialized) {
            return;
        }

        // Same 10-failure cap as interstitials, counted separately.
        if (rewardLoadFailures >= 10) {
            return;
        }

        if (rewardLoading) {
            return;
        }

        if (interstitialLoading) {
            Log.d("AdManager", "插屏在加载，先不加载视频");
            return;
        }

        Log.d("AdManager", "视频开始正常加载逻辑");

        // Clearing rewardEarned here is safe for the dismissal handler because that handler reads
        // the flag and sends its event before it calls this method.
        rewardEarned = false;
        rewardedAd = null;
        rewardLoading = true;

        ((AppActivity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(appContext, rewardUnitId, adRequest, new RewardedAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        Log.d("AdManager", "视频加载完成--------READY");
                        // Clearing the flag before calling loadInterstitial is required, since
                        // that method returns while a rewarded load is marked in flight.
                        rewardLoading = false;
                        if (interstitialAd == null) {
                            Log.d("AdManager", "视频加载完毕，开始加载插屏");
                            loadInterstitial();
                        }
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                        Log.d("AdManager", "Ad showed fullscreen content.");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when ad is dismissed.
                                        Log.d("AdManager", "关闭视频.");
                                        // GET_REWARD is sent only if the SDK's reward callback
                                        // fired during this show; closing early sends GET_NULL.
                                        if (rewardEarned) {
                                            ((AppActivity) appContext).setEventToCocos("CLOSE_REWARD", "GET_REWARD");
                                        } else {
                                            ((AppActivity) appContext).setEventToCocos("CLOSE_REWARD", "GET_NULL");
                                        }

                                        loadRewardedAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when ad fails to show.
                                        Log.e("AdManager", "视频展示失败,重新加载视频");
                                        ((AppActivity) appContext).setEventToCocos("CLOSE_REWARD", "REWARD_UN_SHOW");
                                        // The game receives REWARD_UN_SHOW on the CLOSE_REWARD
                                        // key, and a fresh ad is requested since this one can't be
                                        // shown.
                                        loadRewardedAd();
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.

                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when an click event is recorded for an ad.
                                        Log.d("AdManager", "Reward was clicked.");
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("AdManager", "视频加载失败.");
                        Log.d("AdManager", loadAdError.getMessage());
                        rewardLoading = false;
                        rewardLoadFailures++;
                        if (interstitialAd == null) {
                            Log.d("AdManager", "视频加载失败，先加载插屏");
                            loadInterstitial();
                        }
                        // If an interstitial load was just started above, this call returns
                        // because of interstitialLoading, and the rewarded retry happens when that
                        // load finishes.
                        loadRewardedAd();
                    }
                });

            }
        });
    }

    /**
     * The first call only requests the banner and returns; a later call is needed to make it
     * visible once the container exists.
     */
    public void showBanner() {
        if (lowEndDevice) {
            Log.d("AdManager", "低端机不展示Banner");
            return;
        }

        if (!bannerRequested) {
            loadBanner();
            return;
        }

        if (!sdkInitialized) {
            return;
        }

        if (bannerContainer == null) {
            return;
        }

        ((AppActivity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AdManager", "展示Banner");
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Neither branch checks sdkInitialized or the network here; loadInterstitial applies those
     * checks itself.
     */
    public void showInterstitial() {
        if (interstitialAd == null) {
            ((AppActivity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("AdManager", "插屏没好,重新加载，不显示");
                    loadInterstitial();
                }
            });
        } else {
            ((AppActivity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("AdManager", "显示插屏");
                    // Dismissal and show failure are handled by the callback set in
                    // loadInterstitial, which also starts the next load.
                    interstitialAd.show((Activity) appContext);
                }
            });
        }
    }

    /**
     * A missing ad is reported on the CHECK_REWARD_READY key rather than CLOSE_REWARD, and no load
     * is started from here.
     */
    public void showRewardedAd() {
        Log.d("AdManager", "展示视频");
        if (rewardedAd != null) {
            ((AppActivity) appContext).runOnUiThread(new Runnable() {
                private void grantReward(RewardItem rewardItem) {
                    rewardEarned = true;
                }

                @Override
                public void run() {
                    // The reward listener only sets rewardEarned; the event to the game is sent
                    // later by the dismissal callback.
                    rewardedAd.show((Activity) appContext, rewardItem -> grantReward(rewardItem));
                }
            });
        } else {
            ((AppActivity) appContext).setEventToCocos("CHECK_REWARD_READY", "REWARD_UN_READY");
            Log.d("AdManager", "The rewarded ad wasn't ready yet.");
        }
    }
}
