package cn.milalia.core.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.HashMap;

/** A page of the SDK; it runs inside the SDK's one host Activity (HostActivity). */
public class BaseActivity {
	private static final HashMap<String, BaseActivity> pending = new HashMap<String, BaseActivity>();
	private static int nextId;
	protected Activity activity;

	/** Starts the host Activity for this page; an Activity opener gets the page's result when it finishes. */
	public void show(Context context, Intent intent) {
		Intent i = intent == null ? new Intent() : intent;
		i.setClass(context, HostActivity.class);
		synchronized (pending) {
			String id = String.valueOf(nextId++);
			pending.put(id, this);
			i.putExtra(HostActivity.EXTRA_PAGE, id);
		}
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(i, 0);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	static BaseActivity take(String id) {
		synchronized (pending) {
			return pending.remove(id);
		}
	}

	public Context getContext() {
		return activity;
	}

	public void finish() {
		activity.finish();
	}

	public void setContentView(View view) {
		activity.setContentView(view);
	}

	protected void initPortrait() {
	}

	protected void initLandscape() {
	}

	public void onCreate() {
	}

	public void onPause() {
	}

	/** The back key; true when the page has handled it, false to go on and finish. */
	public boolean onBack() {
		return false;
	}

	public void onDestroy() {
	}
}
