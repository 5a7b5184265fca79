/*
 * Lists the device apps that accept a plain-text ACTION_SEND and sends a share's title and text to
 * the one the user picks. getPlatformList queries the package manager on each call and wraps each
 * matching activity with its label and component. OnekeyShareWrapper shows those labels in a
 * dialog and starts the picked component with EXTRA_SUBJECT and EXTRA_TEXT. It then reports the
 * outcome to its callback with action 9. Of the share fields, only title and text reach the Intent
 * that is sent.
 */
package cn.milalia.uploader.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.List;

/** 分享: the device's share targets, the apps that take a text sent with ACTION_SEND. */
public class ShareSDKWrapper {
	private static final int ACTION_SHARE = 9;

	public PlatformWrapper[] getPlatformList() {
		PackageManager pm = MobSDK.getContext().getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(textIntent(), 0);
		// The array follows the query's order; platformNameToId returns positions in this order.
		PlatformWrapper[] platforms = new PlatformWrapper[targets.size()];
		for (int i = 0; i < platforms.length; i++) {
			ResolveInfo info = targets.get(i);
			platforms[i] = new PlatformWrapper(info.loadLabel(pm).toString(),
					new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
		return platforms;
	}

	/** The platform's place in the list, -1 when there is none of that name. */
	public int platformNameToId(String name) {
		// Queries the package manager again, so a position holds only while the set of installed
		// targets stays the same; when two apps share a label, the first match wins.
		PlatformWrapper[] platforms = getPlatformList();
		for (int i = 0; i < platforms.length; i++) {
			if (platforms[i].getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static Intent textIntent() {
		// Used by both the list query and the send, so the picked component is one that matched
		// this same action and type.
		return new Intent(Intent.ACTION_SEND).setType("text/plain");
	}

	/** A share target. */
	public static class PlatformWrapper {
		private final String name;
		private final ComponentName target;

		PlatformWrapper(String name, ComponentName target) {
			this.name = name;
			this.target = target;
		}

		public String getName() {
			return name;
		}

		public PlatformDb getDb() {
			return new PlatformDb();
		}
	}

	/** What is known of the user on a platform: a device's share target tells no account. */
	public static class PlatformDb {
		public String getUserId() {
			return null;
		}
	}

	/** What a share says. */
	public static class ShareParamsWrapper {
		protected String title;
		protected String text;
		protected String titleUrl;
		protected String url;
		protected String siteUrl;
		protected String imagePath;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		@Override
		public String toString() {
			return "shareType=" + shareType + ", title=" + title + ", text=" + text + ", titleUrl=" + titleUrl
					+ ", url=" + url + ", siteUrl=" + siteUrl + ", imagePath=" + imagePath;
		}
	}

	/** Offers the platforms in a dialog and sends the text to the one picked. */
	public static class OnekeyShareWrapper extends ShareParamsWrapper {
		/**
		 * Defaults to a listener that does nothing, so show() can report an outcome when no
		 * callback was set.
		 */
		private PlatformActionListenerWrapper callback = new PlatformActionListenerWrapper();

		public void setCallback(PlatformActionListenerWrapper callback) {
			this.callback = callback;
		}

		public void show(final Context context) {
			// The list is taken when the dialog opens, and which indexes into this same array, so
			// apps changing meanwhile cannot shift the choice.
			final PlatformWrapper[] platforms = new ShareSDKWrapper().getPlatformList();
			String[] names = new String[platforms.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = platforms[i].getName();
			}
			new AlertDialog.Builder(context).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlatformWrapper platform = platforms[which];
					try {
						Intent send = textIntent().setComponent(platform.target).putExtra(Intent.EXTRA_SUBJECT, title)
								.putExtra(Intent.EXTRA_TEXT, text);
						// A non-Activity context has no task to start into, so the Intent needs
						// FLAG_ACTIVITY_NEW_TASK.
						if (!(context instanceof Activity)) {
							send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(send);
						// Complete means only that the target app was started; a failing
						// startActivity goes to onError instead.
						callback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
					} catch (Throwable t) {
						callback.onError(platform, ACTION_SHARE, t);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				// On cancel the listener gets a platform whose name and target are both null.
				@Override
				public void onCancel(DialogInterface dialog) {
					// no target was picked
					callback.onCancel(new PlatformWrapper(null, null), ACTION_SHARE);
				}
			}).show();
		}
	}

	/** Told how a share went; does nothing unless overridden. */
	public static class PlatformActionListenerWrapper {
		/**
		 * The empty bodies let a caller override only the outcomes it needs.
		 */
		public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
		}

		public void onError(PlatformWrapper platform, int action, Throwable t) {
		}

		public void onCancel(PlatformWrapper platform, int action) {
		}
	}
}
