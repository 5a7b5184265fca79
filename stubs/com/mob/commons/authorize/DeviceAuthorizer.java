/*
 * Stand-in for the maker's com.mob.commons.authorize.DeviceAuthorizer (outside code, not fetched): this device's
 * id, made once at random and kept in SharedPreferences.
 */
package com.mob.commons.authorize;

import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;

import java.util.UUID;

public class DeviceAuthorizer {

	public static synchronized String authorize(SHAREREC product) {
		SharedPreferences sp = MobSDK.getContext().getSharedPreferences("mob_commons", 0);
		String duid = sp.getString("duid", null);
		if (duid == null) {
			duid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("duid", duid).commit();
		}
		return duid;
	}
}
