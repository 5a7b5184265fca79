/*
 * Drives the upload page end to end as a game would: a static UploadActivity is filled with an
 * UploadInfo, shown on the application context, and the HostActivity it starts is built by
 * Robolectric. The helpers clip, open, started, port, shareDialog and addShareTarget are
 * package-visible so the landscape test reuses them. Tests cover what the page shows, uploading
 * with the edited title, sharing to a registered target, share-after-upload, title restore, the
 * avatar link and the cover preview. Share settings are static MilaLia state, so defaultSettings
 * resets them before every test here.
 */
package cn.milalia.uploader.biz.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import cn.milalia.MilaLia;
import cn.milalia.ServerTestBase;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.DataManager;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.HostActivity;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.UploadInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UploadPageTest extends ServerTestBase {

	/** A clip of the given size that the device's decoder knows: 4 s, 64x48, a first frame. */
	static UploadInfo clip(int size) throws Exception {
		// The bytes need not be a playable video. The shadow retriever answers by path, so the
		// metadata and the frame below are registered under this file's path.
		File file = bytesFile("clip.mp4", size);
		decoderKnows(file);
		// The frame at time 0 is what the page can read as the cover; the cover tests check for a
		// BitmapDrawable background.
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The player and level params feed the generated titles, such as "Ann reached level 3!",
		// and "Ann's run" is the original title that the clear-title test expects to come back.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player", "Ann");
		params.put("level", "3");
		return new UploadInfo(file.getPath(), "Ann's run", params);
	}

	/** Opens the page as a game does; gives its host Activity once the page is bound. */
	static ActivityController<HostActivity> open(UploadInfo info) throws Exception {
		UploadActivity page = new UploadActivity();
		page.setUploadInfo(info);
		// show only starts an Activity on the application context; the next line builds that
		// started Activity so its lifecycle actually runs.
		page.show(RuntimeEnvironment.getApplication(), null);
		final ActivityController<HostActivity> controller = started(RuntimeEnvironment.getApplication());
		// A null info never binds the page, so waiting here would never end;
		// withoutUploadInfoTheLoadFailedToastShows relies on skipping the wait.
		if (info != null) {
			waitFor(new Condition() {
				public boolean holds() {
					return port(controller.get()).uploadButton.hasOnClickListeners();
				}
			});
		}
		return controller;
	}

	/** The page that the context started last. */
	static ActivityController<HostActivity> started(ContextWrapper context) {
		// getNextStartedActivity takes the queued Intent off the context's shadow, so each started
		// page can be built only once. setup() takes it through create, start and resume.
		return Robolectric.buildActivity(HostActivity.class, shadowOf(context).getNextStartedActivity()).setup();
	}

	/** The share dialog on show (not a loading dialog). */
	static AlertDialog shareDialog() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// ProgressDialog is a subclass of AlertDialog, so without the second check a
				// loading dialog would also pass.
				return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Registers an app that takes ACTION_SEND text: the device's one share target. */
	static String addShareTarget() {
		// A component together with an ACTION_SEND text/plain filter is enough for the package
		// manager to offer this activity as a share target.
		ComponentName target = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(target);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// "text/plain" is well formed, so this only turns the checked exception into a test
			// failure.
			throw new AssertionError(e);
		}
		pm.addIntentFilterForActivity(target, filter);
		// The returned name is the one that the share listener reports, so tests can compare it
		// against ShareCalls entries.
		return new ShareSDKWrapper().getPlatformList()[0].getName();
	}

	/** The game's share listener, noting its calls. */
	static class ShareCalls implements MilaLia.ShareActionListener {
		/**
		 * Calls are kept in arrival order. A cancel records no platform, so it reads just
		 * "cancel".
		 */
		final ArrayList<String> calls = new ArrayList<String>();

		public void onComplete(String platform, int action, HashMap<String, Object> res) {
			calls.add("complete " + platform);
		}

		public void onError(String platform, int action, Throwable t) {
			calls.add("error " + platform);
		}

		public void onCancel(String platform, int action) {
			calls.add("cancel");
		}
	}

	@Before
	public void defaultSettings() {
		// Both setters are static, so without this reset a listener or share-after-upload flag set
		// by an earlier test would carry into the next one.
		MilaLia.setShareAfterUpload(false);
		MilaLia.setShareActionListener(null);
	}

	static SrecMainSharePort port(Activity activity) {
		// The page's own view is the first child of the Activity's content frame, and tests read
		// its fields directly.
		return (SrecMainSharePort) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsTheClipOnceTheAppInfoArrives() throws Throwable {
		signUpAndIn("ann");
		String avatar = setAvatar();
		// The cached user info is written back with an empty avatar, which forces the page to
		// fetch the profile instead of using the cache.
		HashMap<String, Object> cached = DataManager.getInstance().getUserInfo();
		cached.put("avatar", "");
		DataManager.getInstance().setUserInfo(cached);

		// 2560 * 1024 = 2,621,440 bytes, and 2,621,440 / 1,048,576 = 2.5, hence "2.5 MB"; the
		// registered 4 s duration shows as "0:04".
		final SrecMainSharePort port = port(open(clip(2560 * 1024)).get());
		assertEquals("0:04", port.durationText.getText().toString());
		assertEquals("2.5 MB", port.sizeText.getText().toString());
		String title = port.titleEdit.getText().toString();
		assertTrue(title, title.equals("Ann reached level 3!") || title.equals("Watch Ann clear level 3"));
		assertTrue(port.coverView.getBackground() instanceof BitmapDrawable);
		assertEquals(View.GONE, port.shareButton.getVisibility()); // no share target on this device
		// the cached avatar was empty: the profile is fetched and its avatar shown
		waitFor(new Condition() {
			public boolean holds() {
				return port.avatarView.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) port.avatarView.getDrawable()).getBitmap().getWidth() == 6;
			}
		});
		// The fetched profile's avatar must also replace the empty value in the cache, matching
		// what setAvatar returned.
		assertEquals(avatar, DataManager.getInstance().getUserInfo().get("avatar"));
	}

	@Test
	public void withoutUploadInfoTheLoadFailedToastShows() throws Exception {
		open(null);
		// Idling the main looper runs the page's pending work, so the toast has been shown before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The video could not be loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadCommitsTheTitleAndUploadsTheClip() throws Throwable {
		final UploadInfo info = clip(40000);
		ActivityController<HostActivity> page = open(info);
		final SrecMainSharePort port = port(page.get());
		final ArrayList<String> labels = new ArrayList<String>();
		// The watcher records every label the button takes, because "Uploading…" is only shown in
		// passing and is gone once the upload ends.
		port.uploadButton.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				labels.add(s.toString());
			}
		});
		// The title is changed before the click, so the server's record proves that the upload
		// commits the edited title and not the original.
		port.titleEdit.setText("Best run");
		port.uploadButton.performClick();
		waitFor(new Condition() {
			public boolean holds() {
				// Done means the info is marked uploaded and the progress bar has grown to full
				// width (MATCH_PARENT).
				return info.isUploaded() && port.progressView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
			}
		});
		assertTrue(labels.contains("Uploading…"));
		assertEquals("Uploaded", port.uploadButton.getText().toString());

		String url = info.getShareUrl();
		Result detail = new Result();
		// The video id is the last path segment of the share URL; for example, ".../v/abc" gives
		// "abc".
		MilaLiaApi.getVideoDetails(url.substring(url.lastIndexOf('/') + 1), detail);
		HashMap<String, Object> video = detail.get();
		assertEquals("Best run", video.get("title"));
		// The server must hold exactly the clip's bytes under the id that the video details name
		// as mainvid.
		assertArrayEquals(Files.readAllBytes(new File(info.getPath()).toPath()), server.upload((String) video.get("mainvid")));

		// leaving after the finished upload removes the upload record
		final boolean[] removed = new boolean[1];
		// The listener is attached only after the upload, so onRemove can only come from tearing
		// the page down.
		info.setOnUpdateListener(new VideoInfoBase.OnUpdateListener() {
			public void onUpdate(VideoInfoBase i) {
			}

			public void onRemove(VideoInfoBase i) {
				removed[0] = true;
			}
		});
		// Destroy has to come after pause and stop, as in a real lifecycle, for the page to remove
		// the finished upload's record.
		page.pause().stop().destroy();
		assertTrue(removed[0]);
	}

	@Test
	public void shareSendsTheTitleAndUrlToThePickedTarget() throws Throwable {
		String target = addShareTarget();
		ShareCalls listener = new ShareCalls();
		MilaLia.setShareActionListener(listener);
		UploadInfo info = clip(40000);
		Activity activity = open(info).get();
		SrecMainSharePort port = port(activity);
		// With a target registered the share button shows, unlike in
		// showsTheClipOnceTheAppInfoArrives, where none exists.
		assertEquals(View.VISIBLE, port.shareButton.getVisibility());

		port.shareButton.performClick();
		shadowOf(shareDialog()).clickOnItem(0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// With the title left untouched, the sent text begins with the info's own title.
		assertEquals(info.getTitle() + " " + info.getShareUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());

		port.shareButton.performClick();
		// A second share is opened and cancelled, so the listener should get "cancel" after the
		// completion.
		shareDialog().cancel();
		// Pending main-looper work is run so the cancel reaches the listener before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("complete " + target, "cancel"), listener.calls);
	}

	@Test
	public void withShareAfterUploadTheShareWaitsForTheUpload() throws Throwable {
		addShareTarget();
		MilaLia.setShareAfterUpload(true);
		UploadInfo info = clip(40000);
		port(open(info).get()).shareButton.performClick();
		shareDialog();
		// With share-after-upload on, the share dialog only appears once the upload has finished,
		// so the info is already uploaded here.
		assertTrue(info.isUploaded());
	}

	@Test
	public void clearingTheTitleRestoresTheOriginalOnce() throws Exception {
		SrecMainSharePort port = port(open(clip(1000)).get());
		// The first time the title is cleared, "Ann's run" is put back; the second time, the empty
		// text stays.
		port.titleEdit.setText("");
		assertEquals("Ann's run", port.titleEdit.getText().toString());
		port.titleEdit.setText("");
		assertEquals("", port.titleEdit.getText().toString());
	}

	@Test
	public void theAvatarOpensTheUserPage() throws Throwable {
		signUpAndIn("ann");
		// One earlier submission gives the user page a video to list, so its counts read "Videos
		// 1".
		submit(bytesFile("old.mp4", 100), "first run");
		Activity activity = open(clip(1000)).get();
		port(activity).avatarView.performClick();
		final Activity userPage = started(activity).get();
		waitFor(new Condition() {
			public boolean holds() {
				// The user page loads in the background; three texts (name, counts line, one video
				// title) mean it has finished.
				return texts(userPage.findViewById(android.R.id.content)).size() == 3;
			}
		});
		assertEquals(Arrays.asList("ann", "Videos 1   Following 0   Fans 0", "first run"),
				texts(userPage.findViewById(android.R.id.content)));
	}

	@Test
	public void theCoverPlaysTheClipAndBackFinishes() throws Exception {
		UploadInfo info = clip(1000);
		Activity activity = open(info).get();
		port(activity).coverView.performClick();
		// Clicking the cover starts a player page whose content is a VideoView on the clip's own
		// path.
		VideoView video = (VideoView) ((ViewGroup) started(activity).get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getPath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// The back button finishes the upload page's host Activity.
		port(activity).backButton.performClick();
		assertTrue(activity.isFinishing());
	}
}
