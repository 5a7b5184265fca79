/*
 * Runs the upload page's display and share checks again under the land resource qualifier, reusing
 * UploadPageTest's clip, open, port and share-dialog helpers. The single test registers one share
 * target and opens the page on a 2.5 MB clip. It checks the duration, size, title and cover that
 * the page shows. It then shares and checks the sent text, the toast and the game listener's
 * calls.
 */
package cn.milalia.uploader.biz.upload;

import static cn.milalia.uploader.biz.upload.UploadPageTest.clip;
import static cn.milalia.uploader.biz.upload.UploadPageTest.open;
import static cn.milalia.uploader.biz.upload.UploadPageTest.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import cn.milalia.MilaLia;
import cn.milalia.ServerTestBase;
import cn.milalia.uploader.biz.UploadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The upload page in landscape, which LandscapePresenter runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UploadPageLandscapeTest extends ServerTestBase {

	@Test
	public void showsTheClipAndSharesToThePickedTarget() throws Throwable {
		String target = UploadPageTest.addShareTarget();
		UploadPageTest.ShareCalls listener = new UploadPageTest.ShareCalls();
		// This class extends ServerTestBase and not UploadPageTest, so UploadPageTest's @Before
		// never runs here. The static share settings must therefore be set explicitly.
		MilaLia.setShareAfterUpload(false);
		MilaLia.setShareActionListener(listener);
		UploadInfo info = clip(2560 * 1024);
		Activity activity = open(info).get();
		SrecMainSharePort port = port(activity);
		assertEquals("0:04", port.durationText.getText().toString());
		assertEquals("2.5 MB", port.sizeText.getText().toString());
		String title = port.titleEdit.getText().toString();
		// The page builds its title from the clip's player and level params in one of two
		// wordings, and either is accepted.
		assertTrue(title, title.equals("Ann reached level 3!") || title.equals("Watch Ann clear level 3"));
		assertTrue(port.coverView.getBackground() instanceof BitmapDrawable);

		port.shareButton.performClick();
		shadowOf(UploadPageTest.shareDialog()).clickOnItem(0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// The sent text is the title exactly as the edit box shows it, one space, then the share
		// URL.
		assertEquals(title + " " + info.getShareUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		// Only one call is expected: a completion named by the platform name that addShareTarget
		// returned.
		assertEquals(Arrays.asList("complete " + target), listener.calls);
	}
}
