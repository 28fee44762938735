/*
 * Stand-in for the Cocos engine's bridge to script, which is not served and is not rebuilt here.
 * Each event that script would receive is logged instead, under the tag "JsbBridgeWrapper".
 */
package com.cocos.lib;

import android.util.Log;

public class JsbBridgeWrapper {
	private static JsbBridgeWrapper instance;

	public static JsbBridgeWrapper getInstance() {
		if (instance == null) {
			instance = new JsbBridgeWrapper();
		}
		return instance;
	}

	public void dispatchEventToScript(String eventName) {
		Log.i("JsbBridgeWrapper", eventName);
	}

	public void dispatchEventToScript(String eventName, String arg) {
		Log.i("JsbBridgeWrapper", eventName + " " + arg);
	}
}
