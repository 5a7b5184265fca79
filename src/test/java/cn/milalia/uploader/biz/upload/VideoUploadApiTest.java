/*
 * Calls VideoUploadApi against the test server's upload service and checks the bytes it ends up
 * holding. Covers a full upload with progress, a stopped upload that resumes from the service's
 * offset, opening a fresh upload with updateVideoId, and an unknown upload URL, which fails with
 * UploadOffsetNotFoundException.
 */
package cn.milalia.uploader.biz.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import cn.milalia.ServerTestBase;
import cn.milalia.core.biz.UploadOffsetNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadApiTest extends ServerTestBase {

	/**
	 * Only messages whose arg1 is 2 are read as progress, with the value in obj. Each one must be
	 * at least the previous value, and -1 comes back if there are none.
	 */
	private static int lastProgress(Result result) {
		int progress = -1;
		for (Message msg : result.messages) {
			if (msg.arg1 == 2) {
				assertTrue((Integer) msg.obj >= progress);
				progress = (Integer) msg.obj;
			}
		}
		return progress;
	}

	@Test
	public void uploadReportsProgressAndTheServiceHoldsTheFile() throws Throwable {
		File clip = bytesFile("clip.mp4", 40000);
		HashMap<String, Object> submitted = submit(clip, "level 3");
		String vid = (String) submitted.get("vid");
		assertEquals("http://upload.rec.vendor.example/files/" + vid, submitted.get("uploadUrl"));

		Result upload = new Result();
		VideoUploadApi.uploadVideo(clip.getPath(), (String) submitted.get("uploadUrl"), new HashMap<String, Object>(), upload);
		upload.get();
		// More than three messages show that progress was reported step by step and not only at
		// the end.
		assertTrue(upload.messages.size() > 3);
		assertEquals(100, lastProgress(upload));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), server.upload(vid));
	}

	@Test
	public void aStoppedUploadResumesFromTheServicesOffset() throws Throwable {
		File clip = bytesFile("clip.mp4", 40000);
		HashMap<String, Object> submitted = submit(clip, "level 3");
		String url = (String) submitted.get("uploadUrl");
		HashMap<String, Object> stop = new HashMap<String, Object>();
		// The "stop" param makes the upload fail partway, leaving the service holding only part of
		// the file.
		stop.put("stop", true);

		Result stopped = new Result();
		VideoUploadApi.uploadVideo(clip.getPath(), url, stop, stopped);
		assertTrue(stopped.error().contains("network is stopped"));
		int held = server.upload((String) submitted.get("vid")).length;
		assertTrue(held > 0 && held < 40000);

		Result resumed = new Result();
		VideoUploadApi.uploadVideo(clip.getPath(), url, new HashMap<String, Object>(), resumed);
		resumed.get();
		// The resumed upload starts from the held offset, so its first progress is already above
		// that share; for example, held 16384 gives 16384 * 100 / 40000 = 40 in integer math.
		assertTrue((Integer) resumed.messages.get(0).obj > held * 100 / 40000);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), server.upload((String) submitted.get("vid")));
	}

	@Test
	public void updateVideoIdOpensANewUpload() throws Throwable {
		File clip = bytesFile("clip.mp4", 1000);
		Result update = new Result();
		VideoUploadApi.updateVideoId(clip.getPath(), "again", null, update);
		HashMap<String, Object> res = update.get();
		// A freshly opened upload holds no bytes yet under its new vid.
		assertEquals(0, server.upload((String) res.get("vid")).length);
		assertEquals("http://upload.rec.vendor.example/files/" + res.get("vid"), res.get("uploadUrl"));
	}

	@Test
	public void anUploadTheServiceDoesNotKnowHasNoOffset() throws Throwable {
		File clip = bytesFile("clip.mp4", 1000);
		Result upload = new Result();
		VideoUploadApi.uploadVideo(clip.getPath(), "http://upload.rec.vendor.example/files/nothing",
				new HashMap<String, Object>(), upload);
		// get() must throw UploadOffsetNotFoundException; returning normally falls through to the
		// AssertionError.
		try {
			upload.get();
		} catch (UploadOffsetNotFoundException expected) {
			return;
		}
		throw new AssertionError("no UploadOffsetNotFoundException");
	}
}
