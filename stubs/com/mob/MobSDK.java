/* Stand-in for the maker's com.mob.MobSDK (outside code, not fetched): keeps the context and app key the game starts the SDK with. */
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;
	private static String appkey;

	public static void init(Context context, String appkey) {
		MobSDK.context = context.getApplicationContext();
		MobSDK.appkey = appkey;
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppkey() {
		return appkey;
	}
}
