/*
 * Drives the trim editor page under Robolectric. Each test opens the editor as the game does:
 * EditorActivity is shown from a plain opener activity, the HostActivity is built from the intent
 * it starts, and the test waits until the player knows the clip's duration and the loading dialog
 * has closed. The clip is a real MP4 from the test resources, with its duration, size and 15
 * frames registered on the shadow decoder. Trim-bar touches are placed by mapping milliseconds to
 * x across the bar's width. Results are read from the player's public views, the shadowed
 * VideoView, toasts, the file on disk and the result intent the page sets.
 */
package cn.milalia.editor.gui.trimvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.MilaLia;
import cn.milalia.ServerTestBase;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.HostActivity;
import cn.milalia.recorder.media.MP4;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrimEditorTest {
	private final Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
	private final TrimVideoController controller = new TrimVideoController();
	private ActivityController<HostActivity> page;

	/** The committed clip as a file of its own, with its frames fed to the device's decoder. */
	static File clip(String name) throws Exception {
		File file = ServerTestBase.committedClip(name);
		ServerTestBase.decoderKnows(file);
		// Frames sit at sixteenths of the 4000 ms clip, from 1/16 to 15/16, keyed in microseconds:
		// the first is at 250 ms, i.e. 250000 µs.
		for (int i = 0; i < 15; i++) {
			float point = (i + 1) / (float) 16;
			ShadowMediaMetadataRetriever.addFrame(file.getPath(), (long) (point * 4000L * 1000),
					Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		return file;
	}

	/** Opens the editor on the clip as the game does; gives its player once the clip is loaded. */
	private SrecLocalVideoPlayerLand open(VideoInfoBase info) throws Exception {
		EditorActivity editor = new EditorActivity();
		editor.setEditor(controller);
		editor.setVideoInfo(info);
		editor.show(opener, null);
		// The page is built from the very intent EditorActivity.show started from the opener.
		page = Robolectric.buildActivity(HostActivity.class, shadowOf(opener).getNextStartedActivity()).setup();
		return loaded();
	}

	/** The player once its clip is loaded and the loading dialog closed. */
	private SrecLocalVideoPlayerLand loaded() throws Exception {
		ServerTestBase.waitFor(new ServerTestBase.Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Both parts are needed. A positive duration shows the clip is loaded. A closed
				// latest dialog shows loading has ended, and a null dialog means none has been
				// shown yet.
				return player().controls.trimBar.getDuration() > 0 && dialog != null && !dialog.isShowing();
			}
		});
		return player();
	}

	private SrecLocalVideoPlayerLand player() {
		// The player is the content view's first child. A trim replaces it, so callers look it up
		// again instead of keeping an old reference.
		return (SrecLocalVideoPlayerLand) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static MotionEvent touch(View bar, int action, int ms) {
		// x = ms × width / 4000, the clip's length, so 1000 ms on a 400 px bar gives x = 100; y is
		// fixed at 10.
		return MotionEvent.obtain(0, 0, action, ms * (float) bar.getWidth() / 4000, 10, 0);
	}

	/** Drags the end of the trim bar at one time (ms) to another. */
	private static void drag(View bar, int fromMs, int toMs) {
		// Down, move and up in turn grab the trim end at fromMs and drop it at toMs.
		bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_DOWN, fromMs));
		bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_MOVE, toMs));
		bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_UP, toMs));
	}

	private static View withText(View view, String text) {
		// Searches depth-first and returns the first TextView with exactly this text, or null.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> result() {
		// Reads the map the page put under EXTRA_RESULT in its result intent.
		return (HashMap<String, Object>) shadowOf(page.get()).getResultIntent().getSerializableExtra(EditorActivity.EXTRA_RESULT);
	}

	@Before
	public void startTheSdk() {
		MobSDK.init(RuntimeEnvironment.getApplication(), StandInServer.APP_KEY);
	}

	@After
	public void noCustomPlatforms() {
		// Custom platforms stay registered in MilaLia across tests, so they are cleared after each
		// one.
		MilaLia.getCustomPlatforms().clear();
	}

	@Test
	public void opensTheClipAndHidesTheControlsUnlessHeld() throws Exception {
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(clip("a.mp4").getPath()));
		int frames = 0;
		for (Bitmap frame : player.controls.trimBar.thumbnails) {
			frames += frame == null ? 0 : 1;
		}
		// Every one of the 15 registered frames must have reached the trim bar's thumbnails.
		assertEquals(15, frames);
		assertEquals(4000, player.controls.trimBar.getDuration());

		player.controls.trimBar.dispatchTouchEvent(touch(player.controls.trimBar, MotionEvent.ACTION_DOWN, 0));
		// While a finger is down on the bar, the controls stay shown after 3 s idle. They also
		// stay shown while the panel opened by More is up. Once the panel is closed they hide and
		// leave the show button.
		idle(3);
		assertEquals(View.VISIBLE, player.controls.getVisibility()); // dragging
		player.controls.trimBar.dispatchTouchEvent(touch(player.controls.trimBar, MotionEvent.ACTION_UP, 0));
		withText(player.controls, "More").performClick();
		idle(3);
		assertEquals(View.VISIBLE, player.controls.getVisibility()); // the panel is shown
		withText(player.controls, "More").performClick();
		idle(3);
		assertEquals(View.INVISIBLE, player.controls.getVisibility());
		assertEquals(View.VISIBLE, player.showControlsButton.getVisibility());

		player.showControlsButton.performClick();
		player.controls.editButton.performClick();
		// Even after 6 s idle, editing the title keeps the controls up. A nonzero input type means
		// the field accepts typing.
		idle(6);
		assertEquals(View.VISIBLE, player.controls.getVisibility()); // the title is being edited
		assertNotEquals(0, player.controls.titleEdit.getInputType());
	}

	@Test
	public void anUploadingClipCannotBeEdited() throws Exception {
		VideoInfoBase uploading = new VideoInfoBase(clip("a.mp4").getPath()) {
			{
				// A clip with upload progress of 40 opens with its edit button hidden.
				progress = 40;
			}
		};
		assertEquals(View.INVISIBLE, open(uploading).controls.editButton.getVisibility());
	}

	@Test
	public void playPauseTogglesAndTheFirstPlaySeeksToTheTrimStart() throws Exception {
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(clip("a.mp4").getPath()));
		VideoView video = (VideoView) player.videoView.getChildAt(0);
		// Moving the start to 1000 ms makes the first play seek there. The button's background
		// swaps between the pause and play icons.
		drag(player.controls.trimBar, 0, 1000);
		player.controls.playButton.performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(1000, video.getCurrentPosition());
		assertEquals(cn.milalia.R.drawable.srec_pause_video_icon_base,
				shadowOf(player.controls.playButton.getBackground()).getCreatedFromResId());
		player.controls.playButton.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals(cn.milalia.R.drawable.srec_play_video_icon_base,
				shadowOf(player.controls.playButton.getBackground()).getCreatedFromResId());
	}

	@Test
	public void trimKeepsThePartBetweenTheEnds() throws Exception {
		File file = clip("a.mp4");
		byte[] whole = Files.readAllBytes(file.toPath());
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(file.getPath()));
		player.controls.trimButton.performClick();
		// Trimming with both ends untouched is refused with a toast, and the file stays the same
		// byte for byte.
		assertEquals("Choose a part shorter than the whole clip", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));

		drag(player.controls.trimBar, 0, 1000);
		// This keeps 1000 to 3000 ms. Playing first lets the test check that the old player's
		// video is stopped once the trim replaces the player.
		drag(player.controls.trimBar, 4000, 3000);
		player.controls.playButton.performClick();
		player.controls.trimButton.performClick();
		final SrecLocalVideoPlayerLand before = player;
		ServerTestBase.waitFor(new ServerTestBase.Condition() {
			public boolean holds() {
				return player() != before;
			}
		});
		loaded();
		assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) before.videoView.getChildAt(0)).getCurrentVideoState());
		Track video = MovieCreator.build(file.getPath()).getTracks().get(0);
		long ticks = 0;
		for (long d : video.getSampleDurations()) {
			ticks += d;
		}
		// The sample durations of the first track, summed and divided by its timescale, give the
		// kept length: 2 s, within 1 ms.
		assertEquals(2.0, ticks / (double) video.getTrackMetaData().getTimescale(), 0.001);

		// a clip that is gone: the loading dialog closes and the user is told
		assertTrue(file.delete());
		// With the file deleted the trim fails, yet loaded still returns because the dialog
		// closes, and the failure toast is shown.
		drag(player().controls.trimBar, 0, 1000);
		player().controls.trimButton.performClick();
		loaded();
		assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteFinishesAndTheFileGoes() throws Exception {
		File file = clip("a.mp4");
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(file.getPath()));
		withText(player.controls, "More").performClick();
		// Delete finishes the page with deleteOnFinish set, and the file is gone once the page is
		// destroyed.
		player.controls.panel.findViewWithTag("srec_delete").performClick();
		assertTrue(page.get().isFinishing());
		assertEquals(true, result().get("deleteOnFinish"));
		page.pause().stop().destroy();
		assertFalse(file.exists());
	}

	@Test
	public void backGivesTheOpenerThePathAndATemporaryClipGoes() throws Exception {
		File file = clip("a.mp4");
		open(new VideoInfoBase(file.getPath()));
		page.get().onBackPressed();
		// Back hands the opener the clip's path. A normal clip outlives the page, while a
		// temporary one is flagged deleteOnFinish and removed on destroy.
		assertEquals(file.getPath(), result().get("videopath"));
		assertNull(result().get("deleteOnFinish"));
		page.pause().stop().destroy();
		assertTrue(file.exists());

		VideoInfoBase temporary = new VideoInfoBase(file.getPath());
		temporary.setTemporary(true);
		open(temporary);
		page.get().onBackPressed();
		assertEquals(true, result().get("deleteOnFinish"));
		page.pause().stop().destroy();
		assertFalse(file.exists());
	}

	@Test
	public void aCustomPlatformGetsTheClip() throws Exception {
		final Object[] picked = new Object[2];
		MilaLia.addCustomPlatform("Arcade", new CustomPlatform() {
			public void onPlatformSelected(String name, MP4 mp4) {
				picked[0] = name;
				picked[1] = mp4.getPath();
			}
		});
		File file = clip("a.mp4");
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(file.getPath()));
		withText(player.controls, "More").performClick();
		// A registered platform appears as the panel's first platform view. Clicking it passes the
		// platform's name and the clip's path.
		assertTrue(player.controls.platformViews[0].isShown());
		player.controls.platformViews[0].performClick();
		assertEquals("Arcade", picked[0]);
		assertEquals(file.getPath(), picked[1]);
	}

	@Test
	public void theNarrationHintGoesOnceTheNarrationExists() throws Exception {
		SrecLocalVideoPlayerLand player = open(new VideoInfoBase(clip("a.mp4").getPath()));
		// The hint shows until a file named after the clip with ".n" added exists in the cache's
		// "videoes" folder. After that, the next onNarratorStop hides it.
		controller.onNarratorStop();
		assertEquals(View.VISIBLE, player.controls.narratorHint.getVisibility());
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videoes");
		dir.mkdirs();
		new File(dir, "a.mp4.n").createNewFile();
		controller.onNarratorStop();
		assertEquals(View.GONE, player.controls.narratorHint.getVisibility());
	}
}
