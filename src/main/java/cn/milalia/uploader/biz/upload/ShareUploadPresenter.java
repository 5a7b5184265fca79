/*
 * Drives the screen where a recorded video is reviewed, titled, uploaded and shared. initView
 * builds the view, registers for upload updates and requests app info; the reply feeds bindData,
 * which fills in the avatar, cover, duration, size and title and wires the click handlers. onClick
 * commits the edited title and then starts the upload, and either shares at once or marks a share
 * as pending. onUpdate redraws the progress bar and fires that pending share once progress reaches
 * 100, using the titleText and coverPath fields saved earlier. release removes the upload info
 * only when uploadFinished was set.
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
import cn.milalia.core.biz.Controller;
import cn.milalia.core.biz.DataManager;
import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.LoadingDialogs;
import cn.milalia.core.gui.preview.VideoPreview;
import cn.milalia.uploader.biz.DialogCallback;
import cn.milalia.uploader.biz.ShareSDKWrapper;

import com.mob.MobSDK;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ShareUploadPresenter extends BaseSharePresenter implements View.OnClickListener, VideoInfoBase.OnUpdateListener {
    /**
     * Built in initView; every other method reads its child views, so none of them may run before
     * initView.
     */
    private SrecMainSharePort sharePort;
    /**
     * Set in onUpdate once progress reaches 100; release reads it to decide whether to remove the
     * upload info.
     */
    private boolean uploadFinished;
    /**
     * Raised when share is tapped in share-after-upload mode before the upload is done; onUpdate
     * clears it when it fires the deferred share, and release clears it as well.
     */
    private boolean shareAfterUploadPending = false;
    private boolean isSharing = false;
    /**
     * The title captured when share is tapped, kept in a field because the commit callback and the
     * later onUpdate share read it after the editor may have changed.
     */
    private String titleText;
    /**
     * Set in bindData and reused as the image path for the share dialog and the share record.
     */
    private String coverPath;

    @Override
    public void initView() {
        // The static creating flag is raised only while the view is constructed and set as
        // content, and is lowered right after.
        SrecMainSharePort.creating = true;
        sharePort = new SrecMainSharePort(activity.getContext());
        setContentView(sharePort);
        SrecMainSharePort.creating = false;

        // With no upload info, only the failure toast shows; no listeners are bound and no app
        // info is requested.
        if (uploadInfo == null) {
            int resId = ResHelper.getStringRes(activity.getContext(), "srec_load_video_failed");
            Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
        } else {
            // Registered before the app-info request, so progress updates reach onUpdate even
            // while the request is pending.
            uploadInfo.setOnUpdateListener(this);

            Dialog pd = LoadingDialogs.createLoadingDialog(activity.getContext());
            pd.show();
            // The loading dialog is handed to the callback, and bindData runs only when
            // requestAppInfo reports back, so every click handler is wired after that reply.
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onResult(Object result) {
                    HashMap<String, Object> resp = (HashMap<String, Object>) result;
                    bindData(resp);
                }
            };
            callback.setDialog(pd);
            VideoUploadApi.requestAppInfo(null, callback);
        }
    }

    private void bindData(HashMap<String, Object> resp) {
        // 返回
        sharePort.backButton.setOnClickListener(this);

        // 个人名人堂按钮
        if (DataManager.getInstance().getUserId() == null || DataManager.getInstance().getUserId().equals("")) {
            // A null or empty user id hides the avatar, though its click listener is still set
            // below.
            sharePort.avatarView.setVisibility(View.GONE);
        }
        sharePort.avatarView.setOnClickListener(this);

        // 视频封面
        sharePort.coverView.setOnClickListener(this);

        // 开始上传
        sharePort.uploadButton.setOnClickListener(this);

        // 分享
        sharePort.shareButton.setOnClickListener(this);

        // 用户头像
        HashMap<String, Object> user = DataManager.getInstance().getUserInfo();
        if (user != null && !user.isEmpty()) {
            int resId = ResHelper.getBitmapRes(activity.getContext(), "srec_default_user_icon");
            // An empty avatar triggers a profile fetch whose reply copies phone, follow counts,
            // video count and avatar into the stored user info, renaming followingnum, followernum
            // and videonum, then reloads the avatar image.
            if (TextUtils.isEmpty((String) user.get("avatar"))) {
                Dialog pd = LoadingDialogs.createLoadingDialog(activity.getContext());
                pd.show();
                DialogCallback callback = new DialogCallback() {
                    @Override
                    public void onResult(Object result) {
                        HashMap<String, Object> user = DataManager.getInstance().getUserInfo();
                        HashMap<String, Object> resp = (HashMap<String, Object>) result;
                        user.put("phone", resp.get("phone"));
                        user.put("following", resp.get("followingnum"));
                        user.put("followers", resp.get("followernum"));
                        user.put("videos", resp.get("videonum"));
                        String avatar = (String) resp.get("avatar");
                        user.put("avatar", resp.get("avatar"));
                        DataManager.getInstance().setUserInfo(user);

                        int resId = ResHelper.getBitmapRes(activity.getContext(), "srec_default_user_icon");
                        sharePort.avatarView.execute(avatar, resId);
                    }
                };
                callback.setDialog(pd);
                VideoUploadApi.getProfile(null, callback);
            }
            // Runs whether or not a profile fetch was started, so the avatar view first gets the
            // possibly empty avatar with the default icon resource as the fallback argument.
            sharePort.avatarView.execute((String) user.get("avatar"), resId);
        }

        // 封面
        try {
            // The cover is sized from the cover view's current width and height; any failure while
            // loading or drawing it is logged and leaves the cover background unchanged.
            int defW = sharePort.coverView.getWidth();
            coverPath = uploadInfo.getCoverPath(defW);
            Bitmap src = BitmapHelper.getBitmap(coverPath);
            // setBackground exists from API 16; older releases take the setBackgroundDrawable
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sharePort.coverView.setBackground(new BitmapDrawable(activity.getContext().getResources(), roundCover(src)));
            } else {
                sharePort.coverView.setBackgroundDrawable(new BitmapDrawable(activity.getContext().getResources(), roundCover(src)));
            }
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
        }

        // 时长
        try {
            // Milliseconds become whole seconds, and anything under one second is shown as one;
            // for example, 400 ms gives 0, which becomes 1.
            int duration = (int) (uploadInfo.getDuration() / 1000);
            if (duration < 1) {
                duration = 1;
            }
            sharePort.durationText.setText(VideoUploadApi.formatDuration(duration));
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
        }

        // 大小
        try {
            // Bytes become whole KB. At 1024 KB or more, the MB figure is whole MB plus one
            // truncated decimal digit taken from the remaining KB. For example, 3,500,000 bytes
            // gives 3417 KB, that is 3 MB with 345 KB left, and 345*10/1024 = 3, so the text is
            // "3.3 MB".
            int size = (int) (uploadInfo.getFileSize() / 1024);
            if (size < 1) {
                sharePort.sizeText.setText("1 KB");
            } else if (size < 1024) {
                sharePort.sizeText.setText(size + " KB");
            } else {
                int mb = size % 1024;
                sharePort.sizeText.setText(size / 1024 + "." + mb * 10 / 1024 + " MB");
            }
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
        }

        // 视频标题
        try {
            // A random entry from the reply's titles list is picked, with a time-based seed. Each
            // {key} placeholder in it is replaced by the matching title parameter value. Without
            // title parameters the pick is discarded, and any cast or null error is logged, so in
            // both cases the existing title is kept.
            ArrayList<HashMap<String, Object>> titles = (ArrayList<HashMap<String, Object>>) resp.get("titles");
            if (titles != null && titles.size() > 0) {
                Random random = new Random(System.currentTimeMillis());
                int rd = random.nextInt(titles.size());
                HashMap<String, Object> item = titles.get(rd);
                String title = (String) item.get("title");
                if (uploadInfo != null && uploadInfo.getTitleParams() != null) {
                    for (Map.Entry<?, ?> entry : uploadInfo.getTitleParams().entrySet()) {
                        title = title.replace("{" + entry.getKey() + "}", (CharSequence) entry.getValue());
                    }
                } else {
                    title = null;
                }
                if (!TextUtils.isEmpty(title)) {
                    uploadInfo.setTitle(title);
                }
            }
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
        }
        // The editor shows whatever title uploadInfo holds at this point, whether or not a new one
        // was picked.
        sharePort.titleEdit.setText(uploadInfo.getTitle());

        // 标题编辑
        sharePort.titleEdit.addTextChangedListener(new TextWatcher() {
            // Goes from 0 to 1 once the original title has been restored, so clearing the editor
            // restores it at most once.
            private int hasRestored;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText here fires onTextChanged again, but that nested call sees non-empty text
                // and does nothing, so there is no loop even though hasRestored is set only
                // afterwards.
                if (sharePort.titleEdit.getText().length() <= 0 && hasRestored == 0) {
                    // 尝试恢复标题
                    if (uploadInfo != null && !TextUtils.isEmpty(uploadInfo.getOriginalTitle())) {
                        sharePort.titleEdit.setText(uploadInfo.getOriginalTitle());
                        hasRestored = 1;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // empty
            }
        });

        // 分享按钮
        ShareSDKWrapper.PlatformWrapper[] channels;
        // If the platform list throws, is null or is empty, the share button is hidden.
        try {
            channels = new ShareSDKWrapper().getPlatformList();
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
            channels = null;
        }
        if (channels == null || channels.length <= 0) {
            sharePort.shareButton.setVisibility(View.GONE);
        } else {
            sharePort.shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws src unscaled at x = 0 onto a black bitmap the size of the cover view, centred
     * vertically, and then passes it to BitmapHelper.roundBitmap with a 5 dp radius. With a view
     * height of 300 and a src height of 200, the top offset is 50; a taller src gets a negative
     * offset, which crops it equally top and bottom.
     */
    public Bitmap roundCover(Bitmap src) throws Throwable{
        int width = this.sharePort.coverView.getWidth();
        int height = this.sharePort.coverView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //	设置画布背景颜色
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //	去除锯齿
        canvas.drawBitmap(src, 0, (height - src.getHeight())/2, paint);
        //	绘制图像 绘制被裁减的图像
        int radius = LoadingDialogs.dipToPx(5);
        return BitmapHelper.roundBitmap(bitmap, width, height, radius, radius, 0, 0);
    }

    /**
     * Picks the action by comparing the clicked view with each view of sharePort.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(sharePort.backButton)) {
	    activity.finish();
        } else if (v.equals(sharePort.avatarView)) {
            // 我的名人堂
            Controller.getInstance().showUserPage(MobSDK.getContext(), activity, DataManager.getInstance().getUserId());
        } else if (v.equals(sharePort.coverView)) {
            // 播放视频
            VideoPreview preview = new VideoPreview();
            // Plays the local video file at uploadInfo's path in a preview.
            preview.setVideoPath(uploadInfo.getPath());
            preview.show(v.getContext(), null);
        } else if (v.equals(sharePort.uploadButton)) {
            // 开始上传
            String title = sharePort.titleEdit.getText().toString();
            // The upload starts from the callback given to commitTitle, so it follows the title
            // commit instead of running beside it.
            uploadInfo.commitTitle(activity.getContext(), title, new Runnable() {
                @Override
                public void run() {
                    uploadInfo.startUpload(v.getContext(), false);
                }
            });
        } else if (v.equals(sharePort.shareButton)) {
            // 分享
            if (!MilaLia.getShareAfterUpload()) {
                titleText = sharePort.titleEdit.getText().toString();
                uploadInfo.commitTitle(activity.getContext(), titleText, new Runnable() {
                    @Override
                    public void run() {
                        uploadInfo.startUpload(v.getContext(), false);
                        shareVideo(titleText);
                    }
                });
            } else {
                if (uploadInfo.isUploaded()) {
                    titleText = sharePort.titleEdit.getText().toString();
                    shareVideo(titleText);
                } else {
                    // The flag is raised before commitTitle, so even an early progress update
                    // already sees the pending share.
                    shareAfterUploadPending = true;
                    titleText = sharePort.titleEdit.getText().toString();
                    uploadInfo.commitTitle(activity.getContext(), titleText, new Runnable() {
                        @Override
                        public void run() {
                            uploadInfo.startUpload(v.getContext(), false);
                        }
                    });
                }
            }
        }
    }

    /** 分享视频 */
    private void shareVideo(final String title) {
        // Shares a title string resource, a text made of the title, a space and the share URL, the
        // URL in every URL field, and the saved cover path as the image.
        try {
            ShareSDKWrapper.OnekeyShareWrapper wrapper = new ShareSDKWrapper.OnekeyShareWrapper();
            int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_a_video_clip");
            wrapper.setTitle(activity.getContext().getString(resId));
            final String webpageUrl = uploadInfo.getShareUrl();
            wrapper.setText(title + " " + webpageUrl);
            wrapper.setTitleUrl(webpageUrl);
            wrapper.setSiteUrl(webpageUrl);
            wrapper.setUrl(webpageUrl);
            wrapper.setImagePath(coverPath);
            // In every callback, forwarding to the MilaLia share listener sits in its own try
            // block, so an exception there is only printed and the toast still shows.
            wrapper.setCallback(new ShareSDKWrapper.PlatformActionListenerWrapper() {
                @Override
                public void onError(ShareSDKWrapper.PlatformWrapper platform, int action, Throwable t) {
                    super.onError(platform, action, t);
                    AppLogger.getInstance().warn(t);

                    int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_failed");
                    Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();

                    try {
                        MilaLia.getShareActionListenerWrapper().onError(platform.getName(), action, t);
                    } catch(Throwable t2){
                        t2.printStackTrace();
                    }

                }

                @Override
                public void onComplete(ShareSDKWrapper.PlatformWrapper platform, int action, HashMap<String, Object> res) {
                    try {
                        MilaLia.getShareActionListenerWrapper().onComplete(platform.getName(), action, res);
                    } catch(Throwable t2){
                        t2.printStackTrace();
                    }

                    int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_success");
                    Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();

                    // Building the share record runs after the success toast and is wrapped so
                    // that any exception is only logged.
                    try {
                        // 短链接
                        int index = TextUtils.isEmpty(webpageUrl) ? -1 : webpageUrl.lastIndexOf('/');
                        if (index > -1) {
                            webpageUrl.substring(index + 1);
                        }

                        // 存储数据
                        platform.getDb().getUserId();
                        ShareSDKWrapper.ShareParamsWrapper history = new ShareSDKWrapper.ShareParamsWrapper();
                        history.setShareType(6);

                        int resId2 = ResHelper.getStringRes(activity.getContext(), "srec_share_a_video_clip");
                        history.setTitle(activity.getContext().getString(resId2));
                        history.setText(title + " " + webpageUrl);
                        history.setTitleUrl(webpageUrl);
                        history.setSiteUrl(webpageUrl);
                        history.setUrl(webpageUrl);
                        history.setImagePath(coverPath);

                        history.toString();
                        ShareSDKWrapper shareWrapper = new ShareSDKWrapper();
                        shareWrapper.platformNameToId(platform.getName());
                    } catch (Throwable t) {
                        AppLogger.getInstance().warn(t);
                    }
                }

                @Override
                public void onCancel(ShareSDKWrapper.PlatformWrapper platform, int action) {
                    try {
                        MilaLia.getShareActionListenerWrapper().onCancel(platform.getName(), action);
                    } catch(Throwable t2){
                        t2.printStackTrace();
                    }

                    int resId = ResHelper.getStringRes(activity.getContext(), "srec_share_cancel");
                    Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
                }
            });

            // The dialog opens unless share-after-upload is on and the upload is incomplete; in
            // that case only the waiting toast shows.
            if (!MilaLia.getShareAfterUpload()) {
                // 分享
                wrapper.show(activity.getContext());
            } else if (uploadInfo.isUploaded()) {
                // 分享
                wrapper.show(activity.getContext());
            } else {
                // 待上传完毕后分享
                int resId2 = ResHelper.getStringRes(activity.getContext(), "srec_video_uploading_waited");
                Toast.makeText(activity.getContext(), resId2, Toast.LENGTH_SHORT).show();
            }

        } catch (Throwable t) {
            // Any failure while building or showing the share is logged and reported with the
            // share-failed toast.
            AppLogger.getInstance().warn(t);

            int resId2 = ResHelper.getStringRes(activity.getContext(), "srec_share_failed");
            Toast.makeText(activity.getContext(), resId2, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdate(final VideoInfoBase info) {
        // Progress and upload state are read here and captured as finals, so the posted callback
        // uses this snapshot rather than reading info later.
        final int progress = info.getProgress();
        final boolean isUploading = info.isUploading();
        UIHandler.sendEmptyMessage(1, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (progress < 100) {
                    if (isUploading) {
                        sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_uploading"));
                    } else {
                        sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_upload_video"));
                    }

                    // The bar spans the screen width minus 20 dp, scaled by progress. For example,
                    // on a 1080 px screen where 20 dp is 60 px, progress 45 gives 1020*45/100 =
                    // 459 px.
                    int total = ResHelper.getScreenWidth(activity.getContext()) - LoadingDialogs.dipToPx(20);
                    ViewGroup.LayoutParams lp = sharePort.progressView.getLayoutParams();
                    lp.width = total * progress / 100;
                    sharePort.progressView.setLayoutParams(lp);
                } else {
                    sharePort.uploadButton.setText(ResHelper.getStringRes(activity.getContext(), "srec_video_uploaded"));
                    // Set as soon as progress reaches 100, independent of isUploaded; release
                    // depends on it.
                    uploadFinished = true;
                    ViewGroup.LayoutParams lp = sharePort.progressView.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    sharePort.progressView.setLayoutParams(lp);

                    // 准备分享
                    if (MilaLia.getShareAfterUpload() &&
                            shareAfterUploadPending && uploadInfo.isUploaded()) {
                        shareAfterUploadPending = false;
                        shareVideo(titleText);
                    }
                }

                // After either branch, the width is set again: MATCH_PARENT at 100 or above,
                // otherwise the same proportional width.
                int total = ResHelper.getScreenWidth(activity.getContext()) - LoadingDialogs.dipToPx(20);
                ViewGroup.LayoutParams lp = sharePort.progressView.getLayoutParams();
                lp.width = progress >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : total * progress / 100;
                sharePort.progressView.setLayoutParams(lp);
                return false;
            }
        });
    }

    @Override
    public void onRemove(VideoInfoBase info) {
        // empty
    }

    @Override
    public void release() {
        // The upload info is removed only after progress reached 100; an unfinished upload is left
        // in place. The pending flag is cleared so a later update cannot trigger a share.
        if (uploadInfo != null && uploadFinished) {
            uploadInfo.remove();
        }
        shareAfterUploadPending = false;
    }

}
