package cn.milalia.recorder.media;

import cn.milalia.core.biz.VideoInfoBase;

/** A recorded clip handed to a platform; built by reflection from a VideoInfoBase. */
public class MP4 {
	private String path;

	public MP4(VideoInfoBase videoInfo) {
		path = videoInfo.getPath();
	}

	/** Path of the clip file */
	public String getPath() {
		return path;
	}
}
