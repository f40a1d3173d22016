// Stand-in for the Cocos engine's script bridge, which is not rebuilt here: it logs what the
// game's scripts would receive.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String arg0, String arg1) {
        Log.d("JsbBridge", arg0 + " " + arg1);
    }
}
