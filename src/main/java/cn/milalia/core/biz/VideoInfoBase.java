package cn.milalia.core.biz;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mob.tools.utils.ResHelper;

import java.io.File;

/** 本地视频: a clip on this device. */
public class VideoInfoBase {
	private final String path;
	private String title;
	private boolean temporary;
	protected int progress;
	protected boolean uploading;
	protected OnUpdateListener listener;

	/** Told when the clip's upload state changes and when it is removed. */
	public interface OnUpdateListener {
		void onUpdate(VideoInfoBase info);

		void onRemove(VideoInfoBase info);
	}

	public VideoInfoBase(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The file name. */
	public String getName() {
		return new File(path).getName();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** A temporary clip is deleted when the editor closes. */
	public boolean isTemporary() {
		return temporary;
	}

	/** Set by the game for a clip that it recorded for this edit only. */
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public boolean deleteFile() {
		return new File(path).delete();
	}

	/** The clip's duration in ms. */
	public long getDuration() throws Throwable {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			return ResHelper.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} finally {
			mmr.release();
		}
	}

	/** The frame at point (0 to 1) of the clip's duration. */
	public Bitmap getThumbnail(float point) throws Throwable {
		long timeUs = (long) (point * getDuration() * 1000);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			return mmr.getFrameAtTime(timeUs);
		} finally {
			mmr.release();
		}
	}

	public boolean isUploading() {
		return uploading;
	}

	/** Upload progress, 0 to 100. */
	public int getProgress() {
		return progress;
	}

	public void setOnUpdateListener(OnUpdateListener listener) {
		this.listener = listener;
	}
}
