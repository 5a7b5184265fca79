/*
 * Runs an SDK page inside a real Activity. onCreate takes the page registered under the Intent's
 * id and binds it to this Activity. It then runs the page's setup for the current orientation,
 * then the page's onCreate, and passes the later lifecycle calls on to it.
 */
package cn.milalia.core.gui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/** The Activity that each page of the SDK (BaseActivity) runs in. */
public class HostActivity extends Activity {
	static final String EXTRA_PAGE = "page";
	private BaseActivity page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// take() removes the entry, so a recreated Activity with the same Intent finds no page and
		// finishes at once.
		page = BaseActivity.take(getIntent().getStringExtra(EXTRA_PAGE));
		if (page == null) {
			finish();
			return;
		}
		page.activity = this;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			page.initLandscape();
		} else {
			page.initPortrait();
		}
		page.onCreate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (page != null) {
			page.onPause();
		}
	}

	@Override
	public void onBackPressed() {
		if (page == null || !page.onBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (page != null) {
			page.onDestroy();
		}
		super.onDestroy();
	}
}
