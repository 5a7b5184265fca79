/*
 * Builds the upload-and-share screen for one video and keeps it in step with the upload. initView
 * creates the view, registers this presenter for upload updates and requests app info; fillInfo
 * runs only when that request answers, then wires the click listeners and fills the avatar, cover,
 * duration, size, title and share button. onClick starts uploads and shares, and onUpdate redraws
 * the progress bar from upload callbacks. The title field and shareAfterUploadPending let a share
 * asked for before the upload ends run later from onUpdate, and uploadDone tells release whether
 * to remove the upload.
 */
package cn.milalia.uploader.biz.upload;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.Controller;
import cn.milalia.core.biz.DataManager;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.LoadingDialogs;
import cn.milalia.core.gui.preview.VideoPreview;
import cn.milalia.uploader.biz.DialogCallback;
import cn.milalia.uploader.biz.ShareSDKWrapper;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LandscapePresenter extends BaseSharePresenter implements View.OnClickListener, VideoInfoBase.OnUpdateListener {

	/**
	 * Created in initView; every other method uses its widgets, so initView must run first.
	 */
	private SrecMainSharePort sharePort;
	/**
	 * Set in fillInfo and reused by shareVideo as the share image; it stays null if getCoverPath
	 * throws.
	 */
	private String coverPath;
	/**
	 * Set only when onUpdate sees progress of 100 or more; release reads it to decide whether to
	 * remove the upload.
	 */
	private boolean uploadDone;
	/**
	 * Written by the share branch of onClick and read by onUpdate for a deferred share, so the
	 * shared text matches what was typed when share was pressed.
	 */
	private String title = "";
	/**
	 * Set when share is pressed in share-after-upload mode before the upload ends; onUpdate and
	 * release clear it.
	 */
	private boolean shareAfterUploadPending = false;

	@Override
	public void initView() {
		sharePort = new SrecMainSharePort(activity.getContext());
		setContentView(sharePort);

		// Without upload info only a toast is shown and fillInfo never runs, so no click listeners
		// are attached.
		if (uploadInfo == null) {
			int resId = ResHelper.getStringRes(activity.getContext(), "srec_load_video_failed");
			Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
		} else {
			uploadInfo.setOnUpdateListener(this);

			// The dialog goes to the callback; fillInfo runs only from onResult, which casts the
			// answer to a HashMap.
			Dialog dialog = LoadingDialogs.createLoadingDialog(activity.getContext());
			dialog.show();
			DialogCallback callback = new DialogCallback() {
				@Override
				@SuppressWarnings("unchecked")
				public void onResult(Object data) {
					HashMap<String, Object> appInfo = (HashMap<String, Object>) data;
					fillInfo(appInfo);
				}
			};
			callback.setDialog(dialog);
			VideoUploadApi.requestAppInfo(null, callback);
		}
	}

	@SuppressWarnings("unchecked")
	private void fillInfo(HashMap<String, Object> appInfo) {
		sharePort.backButton.setOnClickListener(this);

		// Users without an id get the avatar hidden, but its click listener is still attached
		// below.
		if(DataManager.getInstance().getUserId()==null || DataManager.getInstance().getUserId().equals("")) {
			sharePort.avatarView.setVisibility(View.GONE);
		}
		sharePort.avatarView.setOnClickListener(this);
		sharePort.coverView.setOnClickListener(this);
		sharePort.uploadButton.setOnClickListener(this);
		sharePort.shareButton.setOnClickListener(this);

		HashMap<String, Object> userInfo = DataManager.getInstance().getUserInfo();
		if (userInfo != null && !userInfo.isEmpty()) {
			int avatarDef=ResHelper.getBitmapRes(activity.getContext(), "srec_default_user_icon");
			String icon=(String) userInfo.get("avatar");
			if(TextUtils.isEmpty(icon)) {
	  			final Dialog dialog = LoadingDialogs.createLoadingDialog(activity.getContext());
				dialog.show();
				DialogCallback callback = new DialogCallback() {
					@Override
					public void onResult(Object obj) {
						HashMap<String, Object> data = DataManager.getInstance().getUserInfo();
						HashMap<String, Object> profile = (HashMap<String, Object>) obj;
						data.put("phone", profile.get("phone"));
						data.put("following", profile.get("followingnum"));
						data.put("followers", profile.get("followernum"));
						data.put("videos", profile.get("videonum"));
						String avatar = (String) profile.get("avatar");
						data.put("avatar", profile.get("avatar"));
						DataManager.getInstance().setUserInfo(data);
						int avatarDef=ResHelper.getBitmapRes(activity.getContext(), "srec_default_user_icon");
						sharePort.avatarView.execute(avatar, avatarDef);
					}
				};
				callback.setDialog(dialog);
				VideoUploadApi.getProfile(null, callback);

			}

			sharePort.avatarView.execute((String) userInfo.get("avatar"), avatarDef);
		}

  		// Any failure while loading or drawing the cover is only logged, and the view keeps its
  		// previous background.
  		try {
  			int w = sharePort.coverView.getWidth();
 			coverPath = uploadInfo.getCoverPath(w);
 			Bitmap original = BitmapHelper.getBitmap(coverPath);
  			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
  				sharePort.coverView.setBackground(new BitmapDrawable(activity.getContext().getResources(), roundCover(original)));
  			} else {
  				sharePort.coverView.setBackgroundDrawable(new BitmapDrawable(activity.getContext().getResources(), roundCover(original)));
  			}
		} catch(Throwable t) {
			AppLogger.getInstance().warn(t);
		}

  		try {
	  		// Dividing by 1000 truncates, so a value of 400 gives 0, which is raised to 1 before
	  		// formatting.
	  		int duration = (int) (uploadInfo.getDuration() / 1000);
 			if (duration < 1) {
 				duration = 1;
	 		}
 			sharePort.durationText.setText(VideoUploadApi.formatDuration(duration));
  		} catch(Throwable t) {
			AppLogger.getInstance().warn(t);
		}

  		try {
 			// Sizes are truncated to whole KB: 500 bytes gives 0 and shows "1 KB", 1023 KB stays
 			// in KB, and 1024 KB or more is shown in MB.
 			int size = (int) (uploadInfo.getFileSize() / 1024);
 			if (size < 1) {
	 			sharePort.sizeText.setText("1 KB");
 			} else if (size < 1024){
	 			sharePort.sizeText.setText(size + " KB");
	 		} else {
		 		// The fraction is the leftover KB in tenths of a MB, e.g. 2560 KB gives size 2560, ds
		 		// 512, shown as "2.5 MB".
		 		int ds = size % 1024;
		 		sharePort.sizeText.setText((size / 1024) + "." + (ds * 10 / 1024) + " MB");
			}
		} catch(Throwable t) {
			AppLogger.getInstance().warn(t);
		}

		try {
	  		// Picks one template at random and replaces each "{key}" with its parameter, so
	  		// "{game} clip" with game=Chess becomes "Chess clip". Without title params the
	  		// template is discarded, and an empty result leaves the existing title untouched.
	  		ArrayList<HashMap<String, Object>> titles = (ArrayList<HashMap<String, Object>>) appInfo.get("titles");
			String title = null;
	 		if (titles != null && titles.size() > 0) {
	 			int idx = new Random(System.currentTimeMillis()).nextInt(titles.size());
	 			HashMap<String, Object> item = titles.get(idx);
	 			title = (String) item.get("title");
	 			// fill "{key}" placeholders of the title template
	 			if (uploadInfo != null && uploadInfo.getTitleParams() != null) {
	 				HashMap<String, String> params = uploadInfo.getTitleParams();
	 				for (Map.Entry<String, String> e : params.entrySet()) {
	 					title = title.replace("{" + e.getKey() + "}", e.getValue());
	 				}
	 			} else {
	 				title = null;
	 			}
	 		}
	 		if (!TextUtils.isEmpty(title)) {
	 			uploadInfo.setTitle(title);
	 		}
		} catch(Throwable t) {
			AppLogger.getInstance().warn(t);
		}

 		sharePort.titleEdit.setText(uploadInfo.getTitle());
 		// The first time the field becomes empty it is refilled with the original title. filled
 		// then blocks any further refill, so the user can clear it later. The nested call made by
 		// setText sees a non-empty field and does nothing.
 		sharePort.titleEdit.addTextChangedListener(new TextWatcher() {
 			private int filled = 0;
 			@Override
 			public void onTextChanged(CharSequence s, int start, int before, int count) {
 				if (sharePort.titleEdit.getText().length() <= 0 && filled == 0) {
 					if (uploadInfo != null && !TextUtils.isEmpty(uploadInfo.getOriginalTitle())) {
 						sharePort.titleEdit.setText(uploadInfo.getOriginalTitle());
 						filled = 1;
 					}
 				}
 			}
 			@Override
 			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
 			@Override
 			public void afterTextChanged(Editable s) {}
  		});
 		// platformCount stays 0 if listing platforms throws, which hides the share button, as an
 		// empty list does.
 		int platformCount = 0;
		try {
            ShareSDKWrapper wrapper = new ShareSDKWrapper();
            ShareSDKWrapper.PlatformWrapper[] platforms = wrapper.getPlatformList();
            if (platforms == null) {
                platforms = new ShareSDKWrapper.PlatformWrapper[]{};
            }
            platformCount = platforms.length;
		} catch(Throwable t) {
			AppLogger.getInstance().warn(t);
		}
		sharePort.shareButton.setVisibility(platformCount <= 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws the original onto a black bitmap of the cover view's size, left-aligned and vertically
	 * centred. A 200 px view and a 150 px image give a top offset of 25. The result and a 5 dp
	 * value are then passed to BitmapHelper.roundBitmap.
	 */
	public Bitmap roundCover(Bitmap original) throws Throwable {
        final int w = sharePort.coverView.getWidth(), h = sharePort.coverView.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		c.drawBitmap(original, 0, (h - original.getHeight()) / 2, paint);
		int round = LoadingDialogs.dipToPx(5);
		return BitmapHelper.roundBitmap(bmp, w, h, round, round, 0, 0);
	}

	@Override
	public void onClick(final View view) {
 		if (view.equals(sharePort.backButton)) {
 			activity.finish();
		} else if (view.equals(sharePort.avatarView)) {
			Controller.getInstance().showUserPage(com.mob.MobSDK.getContext(), activity, DataManager.getInstance().getUserId());
		} else if (view.equals(sharePort.coverView)) {
			VideoPreview preview = new VideoPreview();
			preview.setVideoPath(uploadInfo.getPath());
			preview.show(view.getContext(), null);
		} else if (view.equals(sharePort.uploadButton)) {
 			// The upload starts inside the Runnable given to commitTitle, so it begins only after
 			// that call runs the Runnable.
 			final String title = sharePort.titleEdit.getText().toString();
 			uploadInfo.commitTitle(activity.getContext(), title, new Runnable() {
				@Override
				public void run() {
					uploadInfo.startUpload(view.getContext(), false);
				}
			});
		} else if (view.equals(sharePort.shareButton)) {
			// Outside share-after-upload mode, share commits the title, starts the upload and
			// opens the share dialog in the same Runnable. In that mode a finished upload is
			// shared at once without committing the title again. Otherwise the share is marked
			// pending and onUpdate performs it when progress reaches 100.
			if(!MilaLia.getShareAfterUpload()) {
	 			title = sharePort.titleEdit.getText().toString();
	 			uploadInfo.commitTitle(activity.getContext(), title, new Runnable() {
					@Override
					public void run() {
						uploadInfo.startUpload(view.getContext(), false);
						shareVideo(title);
					}
				});
			} else {
				if (uploadInfo.isUploaded()) {
		 			title = sharePort.titleEdit.getText().toString();
		 			shareVideo(title);
				} else {
					// share once the upload has finished, see onUpdate
					shareAfterUploadPending = true;
					title = sharePort.titleEdit.getText().toString();
					uploadInfo.commitTitle(activity.getContext(), title, new Runnable() {
						@Override
						public void run() {
							uploadInfo.startUpload(view.getContext(), false);
						}
					});
				}
			}

		}
	}

	/**
	 * The share text is the typed title, a space and the upload's share URL, with the cover as the
	 * image. Each outcome is passed to MilaLia's share listener and then shown as a toast; an
	 * exception thrown by that listener is printed and does not stop the toast.
	 */
	private void shareVideo(final String title) {
		try {
			ShareSDKWrapper.OnekeyShareWrapper wrapper = new ShareSDKWrapper.OnekeyShareWrapper();
			int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_a_video_clip");
			wrapper.setTitle(activity.getContext().getString(resId));
			final String url = uploadInfo.getShareUrl();
			wrapper.setText(title + " " + url);
			wrapper.setTitleUrl(url);
			wrapper.setUrl(url);
			wrapper.setSiteUrl(url);
			wrapper.setImagePath(coverPath);
			wrapper.setCallback(new ShareSDKWrapper.PlatformActionListenerWrapper() {
				@Override
				public void onError(ShareSDKWrapper.PlatformWrapper platform, int action, Throwable t) {
					super.onError(platform, action, t);
					try {
						MilaLia.getShareActionListenerWrapper().onError(platform.getName(), action , t);
					} catch (Throwable th) {
						th.printStackTrace();
					}
					AppLogger.getInstance().warn(t);
		 			{
						int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_failed");
						Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
		 			}
				}
				@Override
				public void onComplete(ShareSDKWrapper.PlatformWrapper platform, int action, HashMap<String,Object> res) {
					try {
						MilaLia.getShareActionListenerWrapper().onComplete(platform.getName(), action , res);
					} catch (Throwable th) {
						th.printStackTrace();
					}
					{
						int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_success");
						Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
					}
					try {
						// Takes the segment after the last slash: for "a/b/xyz" idx is 3 and vid
						// is "xyz". An empty URL, or one without a slash, leaves vid as the whole
						// URL.
						int idx = TextUtils.isEmpty(url) ? -1 : url.lastIndexOf('/');
						String vid = idx <= -1 ? url : url.substring(idx + 1);
						String uid = platform.getDb().getUserId();
						ShareSDKWrapper.ShareParamsWrapper params = new ShareSDKWrapper.ShareParamsWrapper();
						params.setShareType(6);
			 			int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_a_video_clip");
						params.setTitle(activity.getContext().getString(resId));
						params.setText(title + " " + url);
						params.setTitleUrl(url);
						params.setUrl(url);
						params.setSiteUrl(url);
						params.setImagePath(coverPath);
						String text = params.toString();
						ShareSDKWrapper shareWrapper = new ShareSDKWrapper();
						int id = shareWrapper.platformNameToId(platform.getName());
					} catch(Throwable t) {
						AppLogger.getInstance().warn(t);
					}
				}
				@Override
				public void onCancel(ShareSDKWrapper.PlatformWrapper platform, int action) {
					try {
						MilaLia.getShareActionListenerWrapper().onCancel(platform.getName(), action);
					} catch (Throwable th) {
						th.printStackTrace();
					}
					{
						int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_cancel");
						Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
					}
				}
			});

			// In share-after-upload mode the dialog opens only once the upload has finished;
			// before that a toast asks the user to wait.
			if(!MilaLia.getShareAfterUpload()) {
				wrapper.show(activity.getContext());
			} else {
				if (uploadInfo.isUploaded()) {
					wrapper.show(activity.getContext());
				} else {
					resId = ResHelper.getStringRes(activity.getContext(), "srec_video_uploading_waited");
					Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Throwable th) {
			AppLogger.getInstance().warn(th);
			int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_failed");
			Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRemove(VideoInfoBase info) {

	}

	@Override
	public void onUpdate(final VideoInfoBase info) {
		// Progress and the uploading flag are read here, before the message is handled through
		// UIHandler, and the handler works from these copies.
		final int progress = info.getProgress();
		final boolean uploading = info.isUploading();
		UIHandler.sendEmptyMessage(1, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (progress < 100) {
					if (uploading) {
						sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_uploading"));
					} else {
						sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_upload_video"));
					}
					// The full bar spans the screen width less 20 dp. With a 1080 px screen and 20
					// dp at 60 px, 40 percent gives 1020 * 40 / 100 = 408 px.
					int pwidth = ResHelper.getScreenWidth(activity.getContext()) - LoadingDialogs.dipToPx(20);
		  			ViewGroup.LayoutParams progressLP = sharePort.progressView.getLayoutParams();
		  			progressLP.width = pwidth * progress / 100;
		  			sharePort.progressView.setLayoutParams(progressLP);
				} else {
					sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_video_uploaded"));
					uploadDone = true;
		  			ViewGroup.LayoutParams progressLP = sharePort.progressView.getLayoutParams();
		  			progressLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
		  			sharePort.progressView.setLayoutParams(progressLP);
		  			// A share that was requested before the upload finished runs here, once, with
		  			// the title saved when share was pressed; the flag is cleared first so it
		  			// cannot run again.
		  			if (MilaLia.getShareAfterUpload() && shareAfterUploadPending && uploadInfo.isUploaded()) {
		  				shareAfterUploadPending = false;
		  				shareVideo(title);
		  			}
				}
				// Sets the same width again for either branch: scaled below 100 and full width
				// from 100 up.
				int pwidth = ResHelper.getScreenWidth(activity.getContext()) - LoadingDialogs.dipToPx(20);
	  			ViewGroup.LayoutParams progressLP = sharePort.progressView.getLayoutParams();
				progressLP.width = progress < 100 ? pwidth * progress / 100 : ViewGroup.LayoutParams.MATCH_PARENT;
	  			sharePort.progressView.setLayoutParams(progressLP);
				return false;
			}
		});
	}

	@Override
	public void release() {
		// The upload is removed only after onUpdate has seen it finish. Clearing the pending flag
		// keeps a late update from opening a share.
		if (uploadInfo != null && uploadDone) {
			uploadInfo.remove();
		}
		shareAfterUploadPending = false;
	}
}
