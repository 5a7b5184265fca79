/*
 * Keeps the signed-in user's token, auth token, id, nickname, password and user info as strings in
 * one SharedPreferences file, milalia_data, reached through a lazily made singleton. Each setter
 * writes one key and commits it. Each getter reads its key back and gives null when the key was
 * never written. User info is stored as JSON text made by Hashon and turned back into a map when
 * read.
 */
package cn.milalia.core.biz;

import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/** 本地数据: the token and the signed-in user, kept in SharedPreferences so a sign-in lasts across starts */
public class DataManager {
	private static DataManager instance;

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	private SharedPreferences getPrefs() {
		return MobSDK.getContext().getSharedPreferences("milalia_data", 0);
	}

	private void put(String key, String value) {
		// commit() writes synchronously on the calling thread, so the value is on disk before the
		// setter returns.
		getPrefs().edit().putString(key, value).commit();
	}

	public String getToken() {
		return getPrefs().getString("token", null);
	}

	public void setToken(String token) {
		put("token", token);
	}

	public String getAuthToken() {
		return getPrefs().getString("authtoken", null);
	}

	public void setAuthToken(String authToken) {
		put("authtoken", authToken);
	}

	public String getUserId() {
		return getPrefs().getString("userid", null);
	}

	public void setUserId(String userId) {
		put("userid", userId);
	}

	public void setNickname(String nickname) {
		put("nickname", nickname);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	/** The signed-in user's info, empty when there is none. */
	public HashMap<String, Object> getUserInfo() {
		String json = getPrefs().getString("userinfo", null);
		return json == null ? new HashMap<String, Object>() : new Hashon().fromJson(json);
	}

	public void setUserInfo(HashMap<String, Object> userInfo) {
		put("userinfo", new Hashon().fromHashMap(userInfo));
	}
}
