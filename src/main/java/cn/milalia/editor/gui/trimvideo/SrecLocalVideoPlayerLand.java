/*
 * Builds the landscape trim screen in code as three stacked layers: the video, an invisible
 * catch-all view, and a translucent controls layer drawn on top. The controls have a top row of
 * back, title, edit and more buttons. Below that is a middle area with the play button, the
 * narration hint and a hidden action panel, and under it a bottom row with the trim bar and the
 * trim button. Only the more button is wired here. Code using the player sets the other listeners
 * and reads the public fields, the trim range, and the needsSeek and userInteracting flags that
 * TrimBar sets while it is dragged.
 */
package cn.milalia.editor.gui.trimvideo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.BaseActivity;
import cn.milalia.core.gui.LoadingDialogs;

import com.mob.tools.utils.ResHelper;

import java.util.Map;

/** 裁剪页: the landscape player of a local clip, with its controls and trim bar, built in code. */
public class SrecLocalVideoPlayerLand extends FrameLayout {
	public final PlayerView videoView;
	/** Shown while the controls are hidden; a tap shows them. */
	public final View showControlsButton;
	public final Controls controls;
	/** Set when the trim start moves: the next play starts from it. */
	public boolean needsSeek;
	/** True while the trim bar is being dragged. */
	public boolean userInteracting;

	public SrecLocalVideoPlayerLand(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		videoView = new PlayerView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showControlsButton = new View(context);
		showControlsButton.setVisibility(INVISIBLE);
		addView(showControlsButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controls = new Controls(context);
		addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The player shows in landscape. */
	public void setActivity(BaseActivity activity) {
		((Activity) activity.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	private static Button button(Context context, String label) {
		Button button = new Button(context);
		// The label is a resource name; ResHelper turns it into the id that setText(int) loads.
		button.setText(ResHelper.getStringRes(context, label));
		return button;
	}

	/** Wraps android.widget.VideoView. */
	public class PlayerView extends FrameLayout {
		private final VideoView video;
		private Uri uri;

		PlayerView(Context context) {
			super(context);
			video = new VideoView(context);
			addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}

		public void setVideoUri(Uri uri) {
			this.uri = uri;
			video.setVideoURI(uri);
		}

		/** Gives the trim bar the clip's duration. */
		public void prepare() throws Throwable {
			// Measures the file at uri.getPath(); setDuration also resets the trim range to the
			// whole clip. A null uri, when setVideoUri has not been called, throws here.
			controls.trimBar.setDuration((int) new VideoInfoBase(uri.getPath()).getDuration());
		}

		public void play() {
			video.start();
		}

		public void pause() {
			video.pause();
		}

		/** Stops at the start of the clip. */
		public void stop() {
			// Pausing and seeking to 0 keeps the player, whereas close() releases it.
			video.pause();
			video.seekTo(0);
		}

		/** Releases the player. */
		public void close() {
			video.stopPlayback();
		}

		public void seekTo(int ms) {
			video.seekTo(ms);
		}

		public boolean isPlaying() {
			return video.isPlaying();
		}
	}

	/** The controls over the video; a tap on their free space hides them. */
	public class Controls extends FrameLayout {
		public final EditText titleEdit;
		public final Button backButton;
		public final Button playButton;
		public final Button editButton;
		public final View contentArea;
		public final Button trimButton;
		public final Button extraButton;
		public final TextView narratorHint;
		/** The actions behind "more": trim, delete and the game's own platforms. */
		public final LinearLayout panel;
		public final View[] platformViews;
		public final TrimBar trimBar;
		private final View[] tappableViews;

		Controls(Context context) {
			super(context);
			setBackgroundColor(0x66000000);
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			LinearLayout top = new LinearLayout(context);
			backButton = button(context, "srec_back");
			top.addView(backButton);
			titleEdit = new EditText(context);
			titleEdit.setTextColor(Color.WHITE);
			titleEdit.setInputType(0);
			// Width 0 with weight 1 lets the title take all the row width the buttons leave.
			top.addView(titleEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			editButton = button(context, "srec_edit");
			top.addView(editButton);
			extraButton = new Button(context);
			top.addView(extraButton);
			Button moreButton = button(context, "srec_more");
			top.addView(moreButton);
			column.addView(top);

			FrameLayout middle = new FrameLayout(context);
			playButton = button(context, "srec_play");
			middle.addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			narratorHint = new TextView(context);
			narratorHint.setTextColor(Color.WHITE);
			narratorHint.setText(ResHelper.getStringRes(context, "srec_narration"));
			middle.addView(narratorHint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			// contentArea is added after the play button and the hint, so it draws over them;
			// panel is added after it and draws over everything in the middle.
			contentArea = new FrameLayout(context);
			middle.addView(contentArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			panel = new LinearLayout(context);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setBackgroundColor(Color.DKGRAY);
			panel.setVisibility(GONE);
			middle.addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
			column.addView(middle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

			Button trim = button(context, "srec_trim");
			// The tags let one shared click listener tell the trim and delete buttons apart from
			// the platform buttons, whose tag is their map entry.
			trim.setTag("srec_trim");
			panel.addView(trim);
			Button delete = button(context, "srec_delete");
			delete.setTag("srec_delete");
			panel.addView(delete);
			// Platforms are read once, when the controls are built, so a platform added later
			// shows only in players made after that. LinkedHashMap keeps them in the order they
			// were added.
			Map<String, CustomPlatform> platforms = MilaLia.getCustomPlatforms();
			platformViews = new View[platforms.size()];
			int i = 0;
			for (Map.Entry<String, CustomPlatform> platform : platforms.entrySet()) {
				Button view = new Button(context);
				view.setText(platform.getKey());
				view.setTag(platform);
				panel.addView(view);
				platformViews[i++] = view;
			}
			// These views and the platform buttons receive the listener given to
			// setOnClickListener. The more button is not among them, so its panel toggle stays.
			tappableViews = new View[] {narratorHint, trim, delete};

			LinearLayout bottom = new LinearLayout(context);
			trimBar = new TrimBar(context);
			bottom.addView(trimBar, new LinearLayout.LayoutParams(0, LoadingDialogs.dipToPx(48), 1));
			trimButton = button(context, "srec_trim");
			bottom.addView(trimButton);
			column.addView(bottom);

			moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					panel.setVisibility(panel.getVisibility() == VISIBLE ? GONE : VISIBLE);
				}
			});
		}

		/** The listener goes to the controls and to the views whose clicks the player does not wire itself. */
		@Override
		public void setOnClickListener(OnClickListener l) {
			super.setOnClickListener(l);
			// Every view gets the same listener, so the listener must tell the clicked view by
			// identity or tag; a tap on empty space reaches the controls themselves.
			for (View view : tappableViews) {
				view.setOnClickListener(l);
			}
			for (View view : platformViews) {
				view.setOnClickListener(l);
			}
		}

		/** Closes the panel. */
		public void reset() {
			panel.setVisibility(GONE);
		}
	}

	/** The clip's frames with the two ends of the part to keep, which the user drags. */
	public class TrimBar extends View {
		private final Paint paint = new Paint();
		/**
		 * volatile because setThumbnails may run on a worker thread while onDraw reads the field
		 * on the UI thread; onDraw copies it into a local once per frame.
		 */
		volatile Bitmap[] thumbnails;
		private int duration;
		private int start;
		private int end;
		private boolean draggingStart;

		TrimBar(Context context) {
			super(context);
		}

		/** May be called from any thread. */
		public void setThumbnails(Bitmap[] thumbnails) {
			this.thumbnails = thumbnails;
			// postInvalidate, not invalidate, because this may be called off the UI thread.
			postInvalidate();
		}

		void setDuration(int duration) {
			this.duration = duration;
			start = 0;
			end = duration;
			invalidate();
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		/** Of the clip, in ms. */
		public int getDuration() {
			return duration;
		}

		private float xOf(int time) {
			// Maps ms to pixels: at width 600 and duration 30000, 15000 ms gives x 300. A duration
			// of 0 or less maps every time to 0, which avoids dividing by zero before prepare().
			return duration <= 0 ? 0 : time * (float) getWidth() / duration;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Bitmap[] frames = thumbnails;
			int w = getWidth();
			int h = getHeight();
			if (frames != null) {
				for (int i = 0; i < frames.length; i++) {
					if (frames[i] != null) {
						// Frame i fills an equal slice: with 5 frames and w 500, frame 2 spans x
						// 200 to 300. A null entry leaves its slice empty.
						canvas.drawBitmap(frames[i], null, new Rect(i * w / frames.length, 0, (i + 1) * w / frames.length, h), null);
					}
				}
			}
			// Dims the parts outside the kept range, then draws a yellow handle 4 dip wide just
			// inside each end.
			paint.setColor(0x99000000);
			canvas.drawRect(0, 0, xOf(start), h, paint);
			canvas.drawRect(xOf(end), 0, w, h, paint);
			paint.setColor(Color.YELLOW);
			canvas.drawRect(xOf(start), 0, xOf(start) + LoadingDialogs.dipToPx(4), h, paint);
			canvas.drawRect(xOf(end) - LoadingDialogs.dipToPx(4), 0, xOf(end), h, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Until a duration is set and the view has a width, touches are refused, so no drag
			// can start.
			if (duration <= 0 || getWidth() <= 0) {
				return false;
			}
			// Converts x to ms, clamped to [0, duration]: at width 600 and duration 30000, x 150
			// gives 7500 and x -20 gives 0.
			int time = Math.max(0, Math.min(duration, Math.round(event.getX() * duration / getWidth())));
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					userInteracting = true;
					// The nearer end is chosen on touch down and kept for the whole drag, and a
					// tie picks the end. With start 0, end 30000 and a touch at 15000, both
					// distances are 15000, so the end moves.
					draggingStart = Math.abs(time - start) < Math.abs(time - end);
					// fall through: the end under the finger moves at once
				case MotionEvent.ACTION_MOVE:
					if (draggingStart) {
						// Clamping each end against the other keeps start at or below end; only a
						// move of the start sets needsSeek.
						start = Math.min(time, end);
						needsSeek = true;
					} else {
						end = Math.max(time, start);
					}
					invalidate();
					break;
				default:
					// Every other action, such as up or cancel, ends the drag.
					userInteracting = false;
					break;
			}
			return true;
		}
	}
}
