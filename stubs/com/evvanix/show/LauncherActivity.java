/*
 * Stand-in for the game (a Unity game; its engine and player activity are a host program that is not rebuilt):
 * it does the game's part and no more. It starts the SDK with the app key of the server stand-in's data file,
 * opens the trim editor on the clip that its Intent names, and when the editor hands back its result opens the
 * upload page for that clip, unless the clip was deleted.
 */
package com.evvanix.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.editor.gui.trimvideo.EditorActivity;
import cn.milalia.editor.gui.trimvideo.TrimVideoController;
import cn.milalia.uploader.biz.UploadInfo;
import cn.milalia.uploader.biz.upload.UploadActivity;

import com.mob.MobSDK;

import java.util.HashMap;

import standin.StandInServer;

public class LauncherActivity extends Activity {
	/** The path of the recorded clip. */
	public static final String EXTRA_CLIP = "clip";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobSDK.init(this, StandInServer.APP_KEY);
		EditorActivity editor = new EditorActivity();
		editor.setEditor(new TrimVideoController());
		editor.setVideoInfo(new VideoInfoBase(getIntent().getStringExtra(EXTRA_CLIP)));
		editor.show(this, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HashMap<String, Object> res = data == null ? null
				: (HashMap<String, Object>) data.getSerializableExtra(EditorActivity.EXTRA_RESULT);
		if (res != null && !Boolean.TRUE.equals(res.get("deleteOnFinish"))) {
			UploadActivity page = new UploadActivity();
			page.setUploadInfo(new UploadInfo((String) res.get("videopath"), getString(R.string.app_name), null));
			page.show(this, null);
		}
	}
}
