/*
 * Builds the upload page's view in code as one vertical column: a top row with the back button and
 * a 40 dp avatar, a black 160 dp cover area, a row with the duration and size texts, the title
 * field, a thin progress track and a row with the upload and share buttons. The widgets are public
 * final fields, so a presenter can fill them and attach listeners. The view sets no text of its
 * own besides the button labels. AvatarView downloads its image on a background thread and posts
 * the result back to itself.
 */
package cn.milalia.uploader.biz.upload;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.gui.LoadingDialogs;

import com.mob.tools.utils.ResHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The upload page's view: cover, duration, size, title, upload progress and the buttons. */
public class SrecMainSharePort extends LinearLayout {
	/** Raised by the presenter while the view is built and attached. */
	static boolean creating;

	public final Button backButton;
	public final AvatarView avatarView;
	public final View coverView;
	public final TextView durationText;
	public final TextView sizeText;
	public final EditText titleEdit;
	public final Button uploadButton;
	public final View progressView;
	public final Button shareButton;

	public SrecMainSharePort(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// dipToPx turns 10 dp into pixels for the device, and the same padding is used on all four
		// sides.
		int pad = LoadingDialogs.dipToPx(10);
		setPadding(pad, pad, pad, pad);

		LinearLayout top = new LinearLayout(context);
		backButton = button(context, "srec_back");
		// Zero width with weight 1 lets the back button take whatever width the fixed 40 dp avatar
		// leaves in the row.
		top.addView(backButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		avatarView = new AvatarView(context);
		top.addView(avatarView, new LayoutParams(LoadingDialogs.dipToPx(40), LoadingDialogs.dipToPx(40)));
		addView(top);

		coverView = new View(context);
		coverView.setBackgroundColor(Color.BLACK);
		addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LoadingDialogs.dipToPx(160)));

		LinearLayout info = new LinearLayout(context);
		durationText = new TextView(context);
		info.addView(durationText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		sizeText = new TextView(context);
		sizeText.setGravity(Gravity.END);
		// Both texts have zero width and weight 1, so each takes half the row; END gravity puts
		// the size at the right edge of its half.
		info.addView(sizeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(info);

		titleEdit = new EditText(context);
		addView(titleEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		FrameLayout track = new FrameLayout(context);
		track.setBackgroundColor(Color.LTGRAY);
		progressView = new View(context);
		progressView.setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
		// The bar starts at zero width, so it shows no progress until its layout params are
		// widened. The track wraps its content, so this 4 dp height is also the track's height.
		track.addView(progressView, new FrameLayout.LayoutParams(0, LoadingDialogs.dipToPx(4)));
		addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		uploadButton = button(context, "srec_upload_video");
		buttons.addView(uploadButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		shareButton = button(context, "srec_share");
		buttons.addView(shareButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons);
	}

	/**
	 * The label is the name of a string resource, which ResHelper resolves to the text.
	 */
	private static Button button(Context context, String label) {
		Button button = new Button(context);
		button.setText(ResHelper.getStringRes(context, label));
		return button;
	}

	/** 头像: shows the default image, then the one the URL serves, loaded off the UI thread. */
	public static class AvatarView extends ImageView {

		public AvatarView(Context context) {
			super(context);
			setScaleType(ScaleType.CENTER_CROP);
		}

		/**
		 * The default image is set at once, so a null or empty url simply keeps it. Otherwise a
		 * new thread reads the whole response into memory in 8 KB chunks before anything is
		 * decoded.
		 */
		public void execute(final String url, int defaultRes) {
			setImageResource(defaultRes);
			if (TextUtils.isEmpty(url)) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						InputStream in = new URL(url).openStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						final byte[] data = out.toByteArray();
						// The bytes are decoded and set inside post, so the image is changed on
						// the UI thread rather than on the download thread.
						post(new Runnable() {
							@Override
							public void run() {
								setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
							}
						});
					} catch (Throwable t) {
						// Any failure, such as a bad URL or a network error, is only logged, and
						// the default image stays.
						AppLogger.getInstance().warn(t);
					}
				}
			}.start();
		}
	}
}
