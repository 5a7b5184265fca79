package cn.milalia.uploader.biz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.LoadingDialogs;
import cn.milalia.uploader.biz.upload.VideoUploadApi;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** 待上传的视频: a clip with the title the game gave it, submitted and then uploaded. */
public class UploadInfo extends VideoInfoBase {
	private final String originalTitle;
	private final HashMap<String, String> titleParams;
	private String vid;
	private String uploadUrl;
	private String shareUrl;
	private String coverPath;
	private boolean uploaded;

	/** titleParams fill the "{key}" places of the server's title templates. */
	public UploadInfo(String path, String title, HashMap<String, String> titleParams) {
		super(path);
		setTitle(title);
		this.originalTitle = title;
		this.titleParams = titleParams;
	}

	public String getOriginalTitle() {
		return originalTitle;
	}

	public HashMap<String, String> getTitleParams() {
		return titleParams;
	}

	/** The first frame scaled to the width, saved once as an image in the cache. */
	public String getCoverPath(int width) throws Throwable {
		if (coverPath == null) {
			Bitmap frame = getThumbnail(0);
			Bitmap cover = Bitmap.createScaledBitmap(frame, width, frame.getHeight() * width / frame.getWidth(), true);
			File file = new File(ResHelper.getCachePath(MobSDK.getContext(), "covers"), getName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				cover.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			coverPath = file.getAbsolutePath();
		}
		return coverPath;
	}

	/** Bytes. */
	public long getFileSize() {
		return new File(getPath()).length();
	}

	/** Sets the title and, if the clip is not submitted yet, submits it; then runs next on the UI thread. */
	public void commitTitle(Context context, String title, final Runnable next) {
		setTitle(title);
		if (vid != null) {
			next.run();
			return;
		}
		Dialog dialog = LoadingDialogs.createLoadingDialog(context);
		dialog.show();
		DialogCallback callback = new DialogCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				HashMap<String, Object> res = (HashMap<String, Object>) result;
				vid = (String) res.get("vid");
				uploadUrl = (String) res.get("uploadUrl");
				shareUrl = (String) res.get("shareurl");
				next.run();
			}
		};
		callback.setDialog(dialog);
		VideoUploadApi.submitVideo(getPath(), title, titleParams, callback);
	}

	/** Uploads the submitted clip, telling the listener of each change; silent keeps a failure from being toasted. */
	public void startUpload(final Context context, final boolean silent) {
		if (uploading || uploaded) {
			return;
		}
		uploading = true;
		notifyUpdate();
		VideoUploadApi.uploadVideo(getPath(), uploadUrl, new HashMap<String, Object>(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 2) {
					progress = Math.min((Integer) msg.obj, 99); // 100 only once the service has answered
				} else if (msg.arg1 == 1) {
					progress = 100;
					uploading = false;
					uploaded = true;
				} else {
					uploading = false;
					AppLogger.getInstance().warn((Throwable) msg.obj);
					if (!silent) {
						Toast.makeText(context, ResHelper.getStringRes(context, "srec_upload_failed"), Toast.LENGTH_SHORT).show();
					}
				}
				notifyUpdate();
				return false;
			}
		});
	}

	private void notifyUpdate() {
		if (listener != null) {
			listener.onUpdate(this);
		}
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	/** Deletes the cover made for the clip and tells the listener. */
	public void remove() {
		if (coverPath != null) {
			new File(coverPath).delete();
			coverPath = null;
		}
		if (listener != null) {
			listener.onRemove(this);
		}
	}
}
