/*
 * Shows a local video in a landscape player with an overlay of controls. From the overlay the user
 * can play, pause, edit the title, trim the video, mark it for deletion or pass it to a custom
 * platform. setup creates the Handler and calls setupPlayer, which wires the controls' clicks to
 * onClick and starts a thread that samples thumbnails before loading the video on the UI thread.
 * Message 1, posted 3000 ms after most interactions, hides the overlay or re-posts itself while
 * the user is busy. Trimming writes a ".tmp" file under a static lock, replaces the original and
 * rebuilds the player; deleteOnFinish and the video's temporary flag decide whether the file is
 * reported or removed on exit.
 */
package cn.milalia.editor.gui.trimvideo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.DataManager;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.LoadingDialogs;
import cn.milalia.editor.biz.OnNarratorStopListener;
import cn.milalia.recorder.media.MP4;
import cn.milalia.recorder.media.MediaEditor;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class TrimVideoController extends VideoEditorBase implements Handler.Callback, View.OnClickListener, OnNarratorStopListener {

    /**
     * True when the info reports an upload or any progress above zero; it hides the edit button
     * and makes a title edit show a toast instead.
     */
    private boolean uploading;
    private Handler handler;
    private SrecLocalVideoPlayerLand player;

    @Override
    public void setVideoInfo(VideoInfoBase info) {
        super.setVideoInfo(info);
        // setupPlayer reads this flag and videoInfo, so the info has to be set before setup for
        // the edit button to match the upload state.
        uploading = info.isUploading() || info.getProgress() > 0;
    }

    @Override
    public void setup() {
        // The Handler is built with this controller as its callback and must exist before
        // setupPlayer, because the thumbnail loader posts message 1 through it; it uses the looper
        // of the thread calling setup.
        handler = new Handler(this);
        setupPlayer();
    }

    /**
     * Static, so every instance shares it and only one trim can run at a time across controllers.
     */
    private static Object syncObj = new Object();

    /**
     * Set only by the view tagged "srec_delete"; onBack, the back button and release read it.
     */
    private boolean deleteOnFinish;

    /**
     * Called from setup and again after each trim that reaches the UI step, so each call builds a
     * new player and content view and re-registers every listener on the new views.
     */
    private void setupPlayer() {
        player = new SrecLocalVideoPlayerLand(activity.getContext());
        player.setActivity(activity);
        setContentView(player);
        player.controls.setOnClickListener(this);
        player.showControlsButton.setOnClickListener(this);
        player.controls.titleEdit.setText(videoInfo.getTitle());
        player.controls.backButton.setOnClickListener(this);
        player.controls.playButton.setOnClickListener(this);

        // The play button starts with the pause icon; onClick swaps it between the play and pause
        // images.
        int rid = ResHelper.getBitmapRes(activity.getContext(), "srec_pause_video_icon_base");
        player.controls.playButton.setBackgroundResource(rid);

        // INVISIBLE, not GONE, so the hidden edit button keeps its place in the layout.
        if (uploading) {
            player.controls.editButton.setVisibility(View.INVISIBLE);
        } else {
            player.controls.editButton.setVisibility(View.VISIBLE);
            player.controls.editButton.setOnClickListener(this);
        }

        player.controls.contentArea.setOnClickListener(this);
        player.controls.trimButton.setOnClickListener(this);

        HashMap<String, Object> userInfo = DataManager.getInstance().getUserInfo();
        int resId = ResHelper.getBitmapRes(activity.getContext(), "srec_default_user_icon");
        if (userInfo != null) {
            String avatarUrl = (String) userInfo.get("avatar");
        }
        player.controls.extraButton.setVisibility(View.GONE);
        player.controls.contentArea.setVisibility(View.GONE);

        // 加载所有缩略图
        Bitmap[] thumbnails = new Bitmap[15];
        // Fifteen slots are filled off the UI thread; a slot whose frame can't be read stays null.
        loadThumbnails(thumbnails, videoInfo);
    }

    private void loadThumbnails(final Bitmap[] thumbnails, final VideoInfoBase info) {
        // The loading dialog stays up until the video has been handed to the view and prepare was
        // tried.
        final Dialog dialog = LoadingDialogs.createLoadingDialog(activity.getContext());
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                // 按等间距切割缩略图
                for (int i = 0; i < thumbnails.length; i++) {
                    // Points are evenly spaced fractions that skip both ends: with 15 slots, i = 0
                    // gives 1/16 = 0.0625 and i = 14 gives 15/16 = 0.9375.
                    float point = (i + 1) / (float) (thumbnails.length + 1);
                    try {
                        Bitmap bmp = info.getThumbnail(point);
                        // A null or recycled frame leaves its slot null rather than failing the
                        // loop.
                        if (bmp != null && !bmp.isRecycled()) {
                            // The target height is one eighth of the frame width, so a 1280-wide
                            // frame is scaled to 160 pixels high.
                            thumbnails[i] = BitmapHelper.scaleBitmapByHeight(bmp, bmp.getWidth() / 8);
                        }
                    } catch (Throwable t) {
                        // A failure on one frame is only logged, and the loop moves on to the next
                        // point.
                        AppLogger.getInstance().warn(t);
                    }
                }

                // 在控制栏设置所有缩略图
                player.controls.trimBar.setThumbnails(thumbnails);

                ((EditorActivity)activity).runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        player.videoView.setVideoUri(Uri.parse(info.getPath()));
                        try {
                            // If prepare throws, the failure is logged and the overlay and dialog
                            // are still handled below.
                            player.videoView.prepare();
                        } catch (Throwable t) {
                            AppLogger.getInstance().warn(t);
                        }
                        player.controls.setVisibility(View.VISIBLE);
                        player.showControlsButton.setVisibility(View.INVISIBLE);
                        // Starts the auto-hide timer for the overlay just shown.
                        handler.sendEmptyMessageDelayed(1, 3000L);

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Acts only while playing; the icon changes to play only after pause returns, so a failing
     * pause leaves the pause icon.
     */
    @Override
    public void pausePlayback() {
        if (player.videoView.isPlaying()) {
            try {
                player.videoView.pause();
                int playId = ResHelper.getBitmapRes(activity.getContext(), "srec_play_video_icon_base");
                player.controls.playButton.setBackgroundResource(playId);
            } catch (Throwable t) {
                AppLogger.getInstance().warn(t);
            }
        }
    }

    /**
     * The result always has "videopath" and adds "deleteOnFinish" = true when the flag is set or
     * the video is temporary; returning false leaves the back handling to the caller.
     */
    @Override
    public boolean onBack() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (videoInfo != null) {
            if (deleteOnFinish || videoInfo.isTemporary()) {
                res.put("deleteOnFinish", true);
            }
        }
        res.put("videopath", videoInfo.getPath());
        ((EditorActivity)activity).setResult(res);
        return false;
    }

    /**
     * Hides the keyboard, then stops and closes the video before deleting any file. Pause, stop
     * and close share one try, so a throw in one skips the ones after it.
     */
    @Override
    public void release() {
        DeviceHelper.getInstance(activity.getContext()).hideSoftInput(player.controls.titleEdit);
        try {
            if (player.videoView.isPlaying()) {
                player.videoView.pause();
            }
            player.videoView.stop();
            player.videoView.close();
        } catch (Throwable t) {
            AppLogger.getInstance().warn(t);
        }
        if (videoInfo != null) {
            if (deleteOnFinish || videoInfo.isTemporary()) {
                videoInfo.deleteFile();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity first; the tag checks and the platform loop are reached
        // only when the view is none of the fields above.
        if (v.equals(player.showControlsButton)) {
            player.controls.setVisibility(View.VISIBLE);
            player.showControlsButton.setVisibility(View.INVISIBLE);
            // Removing before posting keeps a single pending hide, so each tap restarts the full
            // 3000 ms.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if (v.equals(player.controls)) {
            player.controls.setVisibility(View.INVISIBLE);
            player.showControlsButton.setVisibility(View.VISIBLE);
        } else if (v.equals(player.controls.backButton)) {
            // Unlike onBack, this result never carries "videopath", and the activity is finished
            // here.
            HashMap<String, Object> res = new HashMap<String, Object>();
            if (videoInfo != null) {
                if (deleteOnFinish || videoInfo.isTemporary()) {
                    res.put("deleteOnFinish", true);
                }
            }
            ((EditorActivity)activity).setResult(res);
            activity.finish();
        } else if (v.equals(player.controls.playButton)) {
            if (player.videoView.isPlaying()) {
                try {
                    player.videoView.pause();
                } catch (Throwable t) {
                    AppLogger.getInstance().warn(t);
                }
                int playId = ResHelper.getBitmapRes(activity.getContext(), "srec_play_video_icon_base");
                player.controls.playButton.setBackgroundResource(playId);
            } else {
                // When needsSeek is set, playback starts from the trim bar's start; the flag is
                // cleared only after seekTo returns, so a failed seek is tried again on the next
                // press.
                if (player.needsSeek) {
                    try {
                        player.videoView.seekTo(player.controls.trimBar.getStart());
                        player.needsSeek = false;
                    } catch (Throwable t) {
                        AppLogger.getInstance().warn(t);
                    }
                }
                // The pause icon is set before play is attempted, so it stays even if play throws.
                int pauseId = ResHelper.getBitmapRes(activity.getContext(), "srec_pause_video_icon_base");
                player.controls.playButton.setBackgroundResource(pauseId);
                try {
                    player.videoView.play();
                } catch (Throwable t) {
                    AppLogger.getInstance().warn(t);
                }
            }
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if (v.equals(player.controls.editButton)) {
            if (uploading) {
                int rid = ResHelper.getStringRes(activity.getContext(), "srec_content_can_not_be_changed_on_uploading");
                Toast.makeText(activity.getContext(), rid, Toast.LENGTH_SHORT).show();
            } else {
                // Input type 0 marks the title as read-only; the first press makes it multi-line
                // text, focuses it, opens the keyboard and puts the cursor at the end, and later
                // presses do nothing.
                if (player.controls.titleEdit.getInputType() == 0) {
                    player.controls.titleEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    player.controls.titleEdit.requestFocus();
                    DeviceHelper.getInstance(activity.getContext()).showSoftInput(player.controls.titleEdit);
                    player.controls.titleEdit.setSelection(player.controls.titleEdit.length());
                }
            }
        } else if (v.equals(player.controls.contentArea)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if (v.equals(player.controls.narratorHint)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if (v.equals(player.controls.trimButton)) {
            // Start, end and duration all come from the trim bar, e.g. duration 10000 with start 0
            // and end 10000 is refused, while start 1000 and end 10000 goes to trimVideo.
            int trimStart = player.controls.trimBar.getStart();
            int trimEnd = player.controls.trimBar.getEnd();
            int duration = player.controls.trimBar.getDuration();
            // Only a range of the whole clip is rejected; it is compared in milliseconds.
            if ((trimEnd - trimStart) == duration) {
                int rid = ResHelper.getStringRes(activity.getContext(), "srec_trim_range_error");
                Toast.makeText(activity.getContext(), rid, Toast.LENGTH_SHORT).show();
            } else {
                trimVideo(trimStart, trimEnd);
            }
        } else if ("srec_trim".equals(v.getTag())) {
            // Same range check as trimButton, but this path also resets the controls and restarts
            // the hide timer.
            int trimStart = player.controls.trimBar.getStart();
            int trimEnd = player.controls.trimBar.getEnd();
            int duration = player.controls.trimBar.getDuration();
            if ((trimEnd - trimStart) == duration) {
                int rid = ResHelper.getStringRes(activity.getContext(), "srec_trim_range_error");
                Toast.makeText(activity.getContext(), rid, Toast.LENGTH_SHORT).show();
            } else {
                trimVideo(trimStart, trimEnd);
            }
            player.controls.reset();
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if ("srec_delete".equals(v.getTag())) {
            // The flag is set before finish so release deletes the file; the controls are then
            // reset on this player.
            deleteOnFinish = true;
            activity.finish();
            player.controls.reset();
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000L);
        } else if (player.controls.platformViews != null) {
            for (int i = 0; i < player.controls.platformViews.length; i++) {
                if (v.equals(player.controls.platformViews[i])) {
                    Map.Entry<String, CustomPlatform> platform = (Map.Entry<String, CustomPlatform>) v.getTag();
                    if (platform.getValue() != null) {
                        MP4 mp4 = null;
                        try {
                            ReflectHelper.importClass("MP4", MP4.class.getName());
                            // The MP4 is created by reflection from videoInfo; if that throws,
                            // null is passed to the platform.
                            mp4 = (MP4) ReflectHelper.newInstance("MP4", videoInfo);
                        } catch (Throwable t) {
                            AppLogger.getInstance().warn(t);
                        }
                        platform.getValue().onPlatformSelected(platform.getKey(), mp4);
                    }
                    // Reset and timer restart run for the matched view even when the entry's
                    // platform is null.
                    player.controls.reset();
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3000L);
                    break;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            {
                // Input type 0 means the title isn't being edited.
                int titleEditMode = player.controls.titleEdit.getInputType();
                boolean isShareShown = player.controls.panel.getVisibility() == View.VISIBLE;
                // The overlay hides only when the user is not interacting, the title is read-only
                // and the panel is not visible.
                if ((!player.userInteracting)
                        && (titleEditMode == 0)
                        && (!isShareShown)) {
                    player.controls.setVisibility(View.INVISIBLE);
                    player.showControlsButton.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise the check is re-posted, so it repeats every 3000 ms until all
                    // three hold.
                    handler.sendEmptyMessageDelayed(1, 3000L);
                }
            }
            break;
        }

        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    /**
     * Same steps as tapping showControlsButton: show the overlay and restart the 3000 ms hide
     * timer.
     */
    @Override
    public void showControls() {
        player.controls.setVisibility(View.VISIBLE);
        player.showControlsButton.setVisibility(View.INVISIBLE);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 3000L);
    }

    /** 用tmp文件去裁剪再改名回去 */
    private void trimVideo(final int trimStart, final int trimEnd) {
        final Dialog dialog = LoadingDialogs.createLoadingDialog(activity.getContext());
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                // Holds the static lock for the whole trim and rename, so two trims never write
                // the same temporary file at once.
                synchronized (syncObj) {
                    try {
                        File video = new File(videoInfo.getPath());
                        if (video.exists()) {
                            File videoTmp = new File(videoInfo.getPath() + ".tmp");
                            // A leftover temporary file is removed so only this run's output is
                            // renamed over the original.
                            if (videoTmp.exists()) {
                                videoTmp.delete();
                            }

                            MediaEditor editor = new MediaEditor();
                            // Start and end are the trim bar's values as given; the output goes to
                            // the ".tmp" path next to the original.
                            editor.trimVideo(video.getAbsolutePath(), videoTmp.getAbsolutePath(), trimStart, trimEnd);

                            // The original is replaced only when the editor produced the temporary
                            // file; otherwise it is kept, and the player is still rebuilt without
                            // an error toast.
                            if (videoTmp.exists()) {
                                video.delete();
                                videoTmp.renameTo(video);
                            }

                            ((EditorActivity)activity).runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // Rebuilding the player reloads the thumbnails and the video
                                    // from the trimmed file at the same path; the old one is closed.
                                    player.videoView.close();
                                    setupPlayer();
                                }
                            });
                        } else {
                            // A missing source file is thrown here so the catch below dismisses
                            // the dialog and shows the failure toast.
                            throw new FileNotFoundException(video.getPath());
                        }
                    } catch (Exception e) {
                        // Only Exception is caught; the dialog is dismissed and the toast shown on
                        // the UI thread.
                        AppLogger.getInstance().warn(e);
                        ((EditorActivity)activity).runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                int rid = ResHelper.getStringRes(activity.getContext(), "srec_operation_failed");
                                Toast.makeText(activity.getContext(), rid, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
        }.start();
    }

    /** 画中解说停止，检查视频是否有解说 */
    @Override
    public void onNarratorStop() {
        // The narrator file lives in the "videoes" cache folder and is named after the video with
        // ".n" appended; when it exists the hint is hidden, otherwise the hint is left as it was.
        String cacheDir = ResHelper.getCachePath(activity.getContext(), "videoes");
        File narratorFile = new File(cacheDir, videoInfo.getName() + ".n");
        if (narratorFile.exists()) {
            player.controls.narratorHint.setVisibility(View.GONE);
        }
    }

}
