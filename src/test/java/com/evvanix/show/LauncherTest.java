/*
 * Runs the program's start as a game would: LauncherActivity opens the trim editor on a clip, the
 * editor's back-press result is handed to the launcher, and the upload page it then starts is
 * checked down to the cover preview. The clip comes from the clip system property or a copy of the
 * committed one. Its duration and video size are read from the MP4 with isoparser and fed to the
 * shadow retriever, since Robolectric decodes nothing itself. The editor's and upload page's texts
 * are printed for a person to read.
 */
package com.evvanix.show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import cn.milalia.ServerTestBase;
import cn.milalia.core.gui.HostActivity;
import cn.milalia.editor.gui.trimvideo.SrecLocalVideoPlayerLand;
import cn.milalia.uploader.biz.upload.SrecMainSharePort;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * The program's start: the game's stand-in opens the editor on a clip, the user backs out of it, and the upload
 * page shows for the same clip. Also the README's start command, on the clip that -Dclip names.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestBase {

	/** The clip that -Dclip names, or a copy of the committed one. */
	private static String clip() throws Exception {
		if (System.getProperty("clip") != null) {
			// A given path is made absolute, so the later comparison with the preview's video path
			// uses the same form.
			return new File(System.getProperty("clip")).getAbsolutePath();
		}
		return committedClip("recorded.mp4").getPath();
	}

	/** Robolectric's decoder knows only what it is told: tell it the clip's duration and size, read with isoparser. */
	private static void feedDecoder(String path) throws Exception {
		Movie movie = MovieCreator.build(path);
		for (Track track : movie.getTracks()) {
			// Only the video track, whose handler is "vide", supplies duration and size; for
			// example, audio tracks are skipped.
			if ("vide".equals(track.getHandler())) {
				long ticks = 0;
				for (long d : track.getSampleDurations()) {
					ticks += d;
				}
				// The sample durations are in track timescale ticks; for example, 120 samples of
				// 512 ticks at timescale 15360 give 61440 * 1000 / 15360 = 4000 ms.
				long ms = ticks * 1000 / track.getTrackMetaData().getTimescale();
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
						String.valueOf((int) track.getTrackMetaData().getWidth()));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
						String.valueOf((int) track.getTrackMetaData().getHeight()));
			}
		}
	}

	private static View content(ActivityController<HostActivity> page) {
		// The page's own view is the first child of the content frame.
		return ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void backingOutOfTheEditorOpensTheUploadPageForTheClip() throws Throwable {
		String clip = clip();
		feedDecoder(clip);
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class,
				new Intent().putExtra(LauncherActivity.EXTRA_CLIP, clip)).setup();

		Intent toEditor = shadowOf(launcher.get()).getNextStartedActivity();
		final ActivityController<HostActivity> editor = Robolectric.buildActivity(HostActivity.class, toEditor).setup();
		waitFor(new Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The editor counts as loaded once its trim bar knows the clip's duration and its
				// latest dialog has closed.
				return ((SrecLocalVideoPlayerLand) content(editor)).controls.trimBar.getDuration() > 0 && !dialog.isShowing();
			}
		});
		System.out.println("Trim editor: " + texts(content(editor)));
		// Pressing back in the editor sets the result that decides whether the upload page opens.
		editor.get().onBackPressed();
		// The activities are built separately, so the editor's result code and Intent are
		// delivered to the launcher by hand; that triggers its onActivityResult.
		shadowOf(launcher.get()).receiveResult(toEditor, shadowOf(editor.get()).getResultCode(),
				shadowOf(editor.get()).getResultIntent());
		editor.pause().stop().destroy();

		// The launcher's next started Intent is the upload page, which only exists if the editor's
		// result did not ask for the clip to be deleted.
		final ActivityController<HostActivity> upload = Robolectric.buildActivity(HostActivity.class,
				shadowOf(launcher.get()).getNextStartedActivity()).setup();
		waitFor(new Condition() {
			public boolean holds() {
				return ((SrecMainSharePort) content(upload)).uploadButton.hasOnClickListeners();
			}
		});
		SrecMainSharePort port = (SrecMainSharePort) content(upload);
		System.out.println("Upload page: " + texts(port));
		port.coverView.performClick();
		HostActivity preview = Robolectric.buildActivity(HostActivity.class,
				shadowOf(upload.get()).getNextStartedActivity()).setup().get();
		VideoView video = (VideoView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		// The preview must play the very clip that the launcher was given.
		assertEquals(clip, shadowOf(video).getVideoPath());
	}
}
