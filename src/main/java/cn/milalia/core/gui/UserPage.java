/*
 * Shows a user's profile page, built in code. onCreate lays out a scrolling column with a header
 * block above a video block, then starts two API calls whose callbacks fill those blocks. The
 * profile answer adds the nickname and a line of video, following and fan counts. The video answer
 * adds one text line per title in the list it returns. Each callback writes only to its own block,
 * so the header stays above the list whichever answer arrives first.
 */
package cn.milalia.core.gui;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.uploader.biz.DialogCallback;

import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** 用户主页: the nickname and counts of a user, and the titles of that user's videos. */
public class UserPage extends BaseActivity {
	private String userId;
	private LinearLayout header;
	private LinearLayout videos;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void onCreate() {
		ScrollView scroll = new ScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = LoadingDialogs.dipToPx(12);
		content.setPadding(pad, pad, pad, pad);
		header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.VERTICAL);
		content.addView(header);
		videos = new LinearLayout(activity);
		videos.setOrientation(LinearLayout.VERTICAL);
		content.addView(videos);
		scroll.addView(content);
		setContentView(scroll);

		MilaLiaApi.getProfile(userId, new DialogCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				// A missing key prints as null, because the values go through String.valueOf and
				// string concatenation.
				HashMap<String, Object> user = (HashMap<String, Object>) result;
				addText(header, String.valueOf(user.get("nickname")));
				addText(header, label("srec_video") + " " + user.get("videonum") + "   " + label("srec_following") + " "
						+ user.get("followingnum") + "   " + label("srec_fans") + " " + user.get("followernum"));
			}
		});
		MilaLiaApi.getUserVideos(userId, 1, 20, new DialogCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				for (HashMap<String, Object> video : (ArrayList<HashMap<String, Object>>) result) {
					addText(videos, String.valueOf(video.get("title")));
				}
			}
		});
	}

	private String label(String name) {
		// Looks up a string resource by its name at run time, through ResHelper.
		return activity.getString(ResHelper.getStringRes(activity, name));
	}

	private void addText(LinearLayout parent, String text) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		parent.addView(tv);
	}
}
