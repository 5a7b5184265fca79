package cn.milalia;

import cn.milalia.core.biz.CustomPlatform;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** The SDK's settings that the game sets. */
public class MilaLia {
	private static boolean shareAfterUpload;
	private static ShareActionListener shareActionListener;
	private static final LinkedHashMap<String, CustomPlatform> customPlatforms = new LinkedHashMap<String, CustomPlatform>();

	/** The game's listener of the shares made from the upload page. */
	public interface ShareActionListener {
		void onComplete(String platform, int action, HashMap<String, Object> res);

		void onError(String platform, int action, Throwable t);

		void onCancel(String platform, int action);
	}

	/** Hands each call on to the listener the game set, if any. */
	private static final ShareActionListener wrapper = new ShareActionListener() {
		public void onComplete(String platform, int action, HashMap<String, Object> res) {
			if (shareActionListener != null) {
				shareActionListener.onComplete(platform, action, res);
			}
		}

		public void onError(String platform, int action, Throwable t) {
			if (shareActionListener != null) {
				shareActionListener.onError(platform, action, t);
			}
		}

		public void onCancel(String platform, int action) {
			if (shareActionListener != null) {
				shareActionListener.onCancel(platform, action);
			}
		}
	};

	/** Whether the share waits until the upload has finished. */
	public static void setShareAfterUpload(boolean value) {
		shareAfterUpload = value;
	}

	public static boolean getShareAfterUpload() {
		return shareAfterUpload;
	}

	public static void setShareActionListener(ShareActionListener listener) {
		shareActionListener = listener;
	}

	public static ShareActionListener getShareActionListenerWrapper() {
		return wrapper;
	}

	/** A platform of the game's own, shown on the editor's trim screen. */
	public static void addCustomPlatform(String name, CustomPlatform platform) {
		customPlatforms.put(name, platform);
	}

	public static LinkedHashMap<String, CustomPlatform> getCustomPlatforms() {
		return customPlatforms;
	}
}
