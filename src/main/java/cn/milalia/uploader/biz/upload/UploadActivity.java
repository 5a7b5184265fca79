/*
 * Shows the upload screen and hands its lifecycle work to a presenter. initPortrait or
 * initLandscape picks the presenter. onCreate sets the window background and keep-screen-on flag,
 * then gives the presenter the upload info and this activity. onDestroy shuts the presenter down
 * before the base class does.
 */
package cn.milalia.uploader.biz.upload;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import cn.milalia.core.gui.BaseActivity;
import cn.milalia.uploader.biz.UploadInfo;

import com.mob.tools.utils.BitmapHelper;

public class UploadActivity extends BaseActivity  {
	private UploadInfo uploadInfo;
	private BitmapDrawable background;
	private BaseSharePresenter presenter;
	/**
	 * Call this before onCreate, because onCreate passes the value held at that moment to the
	 * presenter.
	 */
	public void setUploadInfo(UploadInfo uploadInfo){
		this.uploadInfo = uploadInfo;
	}

	@Override
	protected void initPortrait() {
		this.presenter = new ShareUploadPresenter();
	}
	@Override
	protected void initLandscape() {
		this.presenter = new LandscapePresenter();
	}
	//设置屏幕常亮
	//设置一成不变的背景
	@Override
	public void onCreate() {
		super.onCreate();
		// With no background drawable, a translucent mixed colour fills the window instead.
		if(background==null) {
			int bg = BitmapHelper.mixAlpha(0x7f000000, 0xffffff);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(bg));
		}else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		presenter.setUploadInfo(uploadInfo);
		presenter.setActivity(this);
		presenter.onCreate();
	}

	@Override
	public void onDestroy() {
		this.presenter.onDestroy();
		super.onDestroy();
	}
}
