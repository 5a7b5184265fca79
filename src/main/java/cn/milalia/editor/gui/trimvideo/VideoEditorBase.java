package cn.milalia.editor.gui.trimvideo;

import android.view.View;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.BaseActivity;

/** An editor of a clip, run by EditorActivity. */
public abstract class VideoEditorBase {
	protected BaseActivity activity;
	protected VideoInfoBase videoInfo;

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void setVideoInfo(VideoInfoBase videoInfo) {
		this.videoInfo = videoInfo;
	}

	protected void setContentView(View view) {
		activity.setContentView(view);
	}

	/** Builds the editor's views. */
	public abstract void setup();

	public abstract void pausePlayback();

	/** The back key; false to go on and finish. */
	public abstract boolean onBack();

	public abstract void release();

	public abstract void showControls();
}
