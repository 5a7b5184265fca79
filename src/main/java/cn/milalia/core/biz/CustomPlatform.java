package cn.milalia.core.biz;

import cn.milalia.recorder.media.MP4;

/** A platform of the game's own (MilaLia.addCustomPlatform), told when the user picks it for a clip. */
public interface CustomPlatform {
	void onPlatformSelected(String name, MP4 mp4);
}
