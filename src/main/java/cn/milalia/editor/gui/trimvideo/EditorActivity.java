package cn.milalia.editor.gui.trimvideo;

import android.app.Activity;
import android.content.Intent;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.BaseActivity;

import java.util.HashMap;

/** 视频编辑: the page that runs an editor (VideoEditorBase) on a clip. */
public class EditorActivity extends BaseActivity {
	/** The extra of the result Intent that holds the editor's result map. */
	public static final String EXTRA_RESULT = "result";
	private VideoEditorBase editor;
	private VideoInfoBase videoInfo;

	public void setEditor(VideoEditorBase editor) {
		this.editor = editor;
	}

	public void setVideoInfo(VideoInfoBase videoInfo) {
		this.videoInfo = videoInfo;
	}

	@Override
	public void onCreate() {
		editor.setActivity(this);
		editor.setVideoInfo(videoInfo);
		editor.setup();
	}

	@Override
	public void onPause() {
		editor.pausePlayback();
	}

	@Override
	public boolean onBack() {
		return editor.onBack();
	}

	/** Finishing hands the opener the editor's result of leaving (the clip's path, and whether it goes). */
	@Override
	public void finish() {
		editor.onBack();
		super.finish();
	}

	@Override
	public void onDestroy() {
		editor.release();
	}

	public void runOnUIThread(Runnable r) {
		activity.runOnUiThread(r);
	}

	/** The result handed to whoever opened the editor when it finishes. */
	public void setResult(HashMap<String, Object> result) {
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
	}
}
