/*
 * Gives a subclass the host activity and the clip to upload; onCreate hands off to initView and
 * onDestroy to release, and setContentView goes through the held activity, so setActivity must
 * come first.
 */
package cn.milalia.uploader.biz.upload;

import android.view.View;

import cn.milalia.core.gui.BaseActivity;
import cn.milalia.uploader.biz.UploadInfo;

/** The logic of the upload page for one orientation. */
public abstract class BaseSharePresenter {
	protected BaseActivity activity;
	protected UploadInfo uploadInfo;

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void setUploadInfo(UploadInfo uploadInfo) {
		this.uploadInfo = uploadInfo;
	}

	public void onCreate() {
		initView();
	}

	public void onDestroy() {
		release();
	}

	protected void setContentView(View view) {
		activity.setContentView(view);
	}

	public abstract void initView();

	public abstract void release();
}
