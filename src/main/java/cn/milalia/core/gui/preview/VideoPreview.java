/*
 * Plays one clip. onCreate makes a VideoView the page's whole content and starts it on the path
 * set earlier with setVideoPath.
 */
package cn.milalia.core.gui.preview;

import android.widget.VideoView;

import cn.milalia.core.gui.BaseActivity;

/** 视频预览: plays a clip. */
public class VideoPreview extends BaseActivity {
	private String videoPath;

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	@Override
	public void onCreate() {
		VideoView videoView = new VideoView(activity);
		setContentView(videoView);
		videoView.setVideoPath(videoPath);
		videoView.start();
	}
}
