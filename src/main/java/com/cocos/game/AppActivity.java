/*
 * Hosts the game: onCreate stores the application context and starts ad setup in AdManager,
 * passing this activity; isNetworkConnected reads connectivity through that stored context, and
 * setEventToCocos forwards an event name and its result to the game's scripts through JsbBridge.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.cocos.lib.JsbBridge;

import ads.AdManager;

/**
 * The game's activity: starts the ads and hands their results to the game's scripts.
 */
public class AppActivity extends Activity {
    /**
     * Set only in onCreate, so isNetworkConnected needs onCreate to have run or it dereferences
     * null.
     */
    private static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        AdManager.getInstance().initAds(this);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setEventToCocos(String event, String result) {
        JsbBridge.sendToScript(event, result);
    }
}
