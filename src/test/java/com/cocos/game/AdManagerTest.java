/*
 * Tests AdManager through a launched AppActivity under Robolectric with the stub ads SDK. Each
 * test clears the AdManager singleton, launches the activity, calls AdManager and then runs the
 * main looper so that posted loads, shows and reward timers are delivered. What the scripts would
 * receive is read back from logs under the JsbBridge tag. The network is switched by swapping the
 * shadowed active NetworkInfo. Checks and shows only post work, so their results are asserted
 * after idle().
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import ads.AdManager;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private AppActivity activity;
    private AdManager ads;
    /**
     * The default active NetworkInfo, saved on the first setOnline call so that going online again
     * can restore it after it was replaced with null.
     */
    private NetworkInfo connected;

    /**
     * Nulls AdManager's private static instance field before each test, so a manager left from an
     * earlier test, with its loaded ads and flags, is not reused.
     */
    @Before
    public void resetSingleton() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches the manifest's launcher activity, as Android does. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails unless the manifest names AppActivity as the launcher.
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so initAds has run before
        // getInstance is read.
        activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        ads = AdManager.getInstance();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock, so a reward timer posted 15 s
        // ahead stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events() {
        // One entry per event sent to the scripts, in sending order, formatted as the name, a
        // space and the result.
        return ShadowLog.getLogsForTag("JsbBridge").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String lastEvent() {
        List<String> events = events();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Offline sets the active network to null, and online restores the saved one. StandIn checks
     * the network when it delivers, so switching before idle() decides whether a posted load
     * succeeds.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        if (connected == null) {
            connected = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? connected : null);
    }

    /**
     * Lets the posted show run, then requires the newest dialog to be open; callers dismiss it to
     * fire the ad's close callback.
     */
    private static Dialog openAd() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void launchingInitialisesAdsAndLoadsRewarded() {
        launch();
        // Delivers the initialization callback that the stub MobileAds.initialize posted.
        idle();
        assertTrue(ShadowLog.getLogsForTag("AdManager").stream().anyMatch(log -> log.msg.equals("广告SDK初始化完毕")));
        // No load has been delivered yet, so the check reports not ready; after the next idle the
        // same check reports ready.
        ads.checkRewardReady();
        assertEquals("CHECK_REWARD_READY REWARD_UN_READY", lastEvent());
        idle();
        ads.checkRewardReady();
        assertEquals("CHECK_REWARD_READY REWARD_READY", lastEvent());
    }

    @Test
    public void deviceNameIsUpperCaseManufacturerAndModel() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        assertEquals("ACME X1", AdManager.getDeviceName());
        ShadowBuild.setManufacturer("");
        assertEquals("", AdManager.getDeviceName());
    }

    @Test
    public void rewardComesOnlyAfterTheWholeVideo() {
        launch();
        ads.checkRewardReady();
        idle();
        ads.showRewardedAd();
        Dialog dialog = openAd();
        // openAd's idle opened the ad, which set a reward timer 15 s ahead; advancing 15 s fires
        // it while the dialog is open, so closing reports GET_REWARD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        dialog.dismiss();
        idle();
        assertEquals("CLOSE_REWARD GET_REWARD", lastEvent());
        assertNotNull("the next ad loads", ads.rewardedAd);

        ads.showRewardedAd();
        // The show opens during this idleFor, and its timer falls due 15 s later, but the clock
        // stops 14 s on. The dialog is dismissed first, so the timer finds it closed and GET_NULL
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        openAd().dismiss();
        idle();
        assertEquals("CLOSE_REWARD GET_NULL", lastEvent());
    }

    @Test
    public void rewardedShowFailuresAreReported() {
        launch();
        ads.showRewardedAd();
        assertEquals("CHECK_REWARD_READY REWARD_UN_READY", lastEvent());
        ads.checkRewardReady();
        idle();
        // Both shows are posted before idle and target the same loaded ad: the first opens it, and
        // the second finds it already shown, which reaches the scripts as REWARD_UN_SHOW.
        ads.showRewardedAd();
        ads.showRewardedAd();
        idle();
        assertEquals("CLOSE_REWARD REWARD_UN_SHOW", lastEvent());
    }

    @Test
    public void offlineChecksReportNotReadyAndLoadNothing() {
        launch();
        setOnline(false);
        ads.checkRewardReady();
        ads.checkInterstitialReady();
        idle();
        assertEquals(List.of("CHECK_REWARD_READY REWARD_UN_READY", "CHECK_INTERSTITIAL_READY INTERSTITIAL_UN_READY"), events());
        assertFalse(ads.rewardLoading || ads.interstitialLoading);
        assertNull(ads.rewardedAd);
    }

    @Test
    public void rewardedLoaderStopsAfterTenFailures() {
        launch();
        // Each round is online when the check runs and offline when the load is delivered, so
        // every started load fails; 12 rounds give only 10 failure logs, so no load starts after
        // the tenth failure.
        for (int i = 0; i < 12; i++) {
            setOnline(true);
            ads.checkRewardReady();
            setOnline(false);
            idle();
        }
        long failures = ShadowLog.getLogsForTag("AdManager").stream().filter(log -> log.msg.equals("视频加载失败.")).count();
        assertEquals(10, failures);
        assertFalse(ads.rewardLoading);
    }

    @Test
    public void bannerLoadsHiddenAtTheBottomThenShowsAndHides() {
        launch();
        ads.showBanner();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is the content view's newest child, placed at the bottom and
        // invisible until a second showBanner.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(View.INVISIBLE, container.getVisibility());
        idle();
        // The container's first child holds the placeholder that the stub AdView adds once its
        // load is delivered.
        assertEquals("the placeholder is shown", 1, ((ViewGroup) container.getChildAt(0)).getChildCount());
        ads.showBanner();
        assertEquals(View.VISIBLE, container.getVisibility());
        ads.hideBanner();
        assertEquals(View.INVISIBLE, container.getVisibility());
    }

    @Test
    public void interstitialLoadsShowsAndReloadsOnClose() {
        launch();
        ads.showInterstitial();
        assertTrue("with none loaded, show only loads", ads.interstitialLoading);
        assertNull(ShadowDialog.getLatestDialog());
        ads.checkInterstitialReady();
        assertEquals("CHECK_INTERSTITIAL_READY INTERSTITIAL_UN_READY", lastEvent());
        idle();
        ads.checkInterstitialReady();
        assertEquals("CHECK_INTERSTITIAL_READY INTERSTITIAL_READY", lastEvent());
        InterstitialAd shown = ads.interstitialAd;
        ads.showInterstitial();
        openAd().dismiss();
        idle();
        assertEquals("CLOSE_INTERSTITIAL GET_REWARD", lastEvent());
        assertNotNull("the next ad loads", ads.interstitialAd);
        assertNotSame(shown, ads.interstitialAd);
    }

    @Test
    public void interstitialLoadWaitsForTheRewardedLoad() {
        launch();
        ads.checkRewardReady();
        ads.checkInterstitialReady();
        // The interstitial check starts no load while the rewarded load is pending, yet one idle
        // yields both ads, so the interstitial load begins once the rewarded ad arrives.
        assertFalse(ads.interstitialLoading);
        idle();
        assertNotNull(ads.rewardedAd);
        assertNotNull(ads.interstitialAd);
    }

    /**
     * Writes 1_900_000 into the first requested field for any path and reads no file.
     */
    @Implements(Process.class)
    public static class ShadowSmallMemory extends ShadowMemInfoProcess {
        @Implementation
        protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
            outSizes[0] = 1_900_000;
        }
    }

    @Test
    @Config(shadows = ShadowSmallMemory.class)
    public void lowEndDeviceLoadsOnlyRewardedAds() {
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        ads.showBanner();
        ads.checkInterstitialReady();
        ads.checkRewardReady();
        idle();
        assertEquals(views, content.getChildCount());
        assertNull(ads.interstitialAd);
        assertNotNull(ads.rewardedAd);
    }
}
