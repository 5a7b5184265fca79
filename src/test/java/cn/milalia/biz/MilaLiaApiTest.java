/*
 * Exercises the account, profile, video, event and app-info calls end to end against the test
 * server that ServerTestBase starts for each test. Each call gets a Result: its get idles the main
 * looper until the call's final message arrives, then returns the payload or throws the failure,
 * and error gives the failure's message instead. Most tests chain calls, feeding what one returns,
 * such as a user, a video id or an avatar URL, into the next. They check both the server's answers
 * and what DataManager keeps locally.
 */
package cn.milalia.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.milalia.ServerTestBase;
import cn.milalia.core.biz.DataManager;
import cn.milalia.uploader.biz.upload.VideoUploadApi;

import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MilaLiaApiTest extends ServerTestBase {

	@Test
	public void account() throws Throwable {
		HashMap<String, Object> user = signUpAndIn("alice");
		assertEquals("alice", user.get("nickname"));
		// Signing in must leave the same user id in DataManager that the server returned.
		assertEquals(user.get("id"), DataManager.getInstance().getUserId());

		Result change = new Result();
		MilaLiaApi.changePassword("secret1", "secret2", change);
		change.get();
		Result wrong = new Result();
		MilaLiaApi.signIn("alice", "secret1", wrong);
		// Once the password has changed, the old one is refused. The failure message carries the
		// server's JSON reply, so the test searches it for the 401 status.
		assertTrue(wrong.error().contains("\"status\":401"));
		Result right = new Result();
		MilaLiaApi.signIn("alice", "secret2", right);
		right.get();

		// This call returns its answer directly rather than through a Result. It is false before
		// the bind and true after it.
		assertFalse(MilaLiaApi.checkPhoneRegistered("13800000000"));
		Result bind = new Result();
		MilaLiaApi.bindPhone("86", "13800000000", bind);
		bind.get();
		assertTrue(MilaLiaApi.checkPhoneRegistered("13800000000"));
		// Binding also updates the cached user info, not just the server.
		assertEquals("13800000000", DataManager.getInstance().getUserInfo().get("phone"));
	}

	@Test
	public void profile() throws Throwable {
		signUpAndIn("bob");
		Result nick = new Result();
		MilaLiaApi.updateNickname("bobby", nick);
		nick.get();
		Result profile = new Result();
		// With null, the call returns the signed-in user's profile, which the nickname check
		// confirms.
		MilaLiaApi.getProfile(null, profile);
		assertEquals("bobby", profile.<HashMap<String, Object>>get().get("nickname"));
		assertEquals("bobby", DataManager.getInstance().getUserInfo().get("nickname"));

		String url = setAvatar();
		InputStream in = new URL(url).openStream();
		// The avatar URL must serve exactly the bytes of the PNG that setAvatar wrote.
		assertArrayEquals(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png")
				.toPath()), in.readAllBytes());
		in.close();
		Result again = new Result();
		// VideoUploadApi's own profile call must report the same avatar URL as MilaLiaApi.
		VideoUploadApi.getProfile(null, again);
		assertEquals(url, again.<HashMap<String, Object>>get().get("avatar"));
	}

	/**
	 * Takes one key from every item of a list reply. Order is kept, and an item without the key
	 * adds null.
	 */
	private static ArrayList<Object> field(ArrayList<HashMap<String, Object>> list, String key) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (HashMap<String, Object> item : list) {
			values.add(item.get(key));
		}
		return values;
	}

	@Test
	public void videos() throws Throwable {
		HashMap<String, Object> user = signUpAndIn("carol");
		// A 100-byte random file is enough to submit, because decoderKnows gives it 4000 ms of
		// metadata. The server's id for the video is taken from the submit result.
		String id = (String) submit(bytesFile("a.mp4", 100), "my clip").get("id");

		Result app = new Result();
		MilaLiaApi.getAppVideos(null, 1, 10, 0, app);
		assertTrue(field(app.<ArrayList<HashMap<String, Object>>>get(), "id").contains(id));
		Result mine = new Result();
		MilaLiaApi.getUserVideos(null, 1, 10, mine);
		assertEquals(field(mine.<ArrayList<HashMap<String, Object>>>get(), "title").get(0), "my clip");
		Result hot = new Result();
		MilaLiaApi.getPopularVideos(1, 10, hot);
		assertTrue(field(hot.<ArrayList<HashMap<String, Object>>>get(), "id").contains(id));
		Result detail = new Result();
		MilaLiaApi.getVideoDetails(id, detail);
		// The length is 4, the 4000 ms duration registered by decoderKnows, counted in seconds.
		assertEquals(4, detail.<HashMap<String, Object>>get().get("length"));

		Result comment = new Result();
		MilaLiaApi.commentVideo(id, "nice one", comment);
		comment.get();
		Result comments = new Result();
		MilaLiaApi.getVideoComments(id, 1, 10, comments);
		assertEquals("nice one", comments.<ArrayList<HashMap<String, Object>>>get().get(0).get("content"));

		Result like = new Result();
		MilaLiaApi.likeVideo(id, like);
		like.get();
		Result likes = new Result();
		MilaLiaApi.getVideoLikes(id, 10, likes);
		// The first liker listed must be the user who liked the video.
		assertEquals(user.get("id"), likes.<ArrayList<HashMap<String, Object>>>get().get(0).get("id"));

		Result warn = new Result();
		MilaLiaApi.warnVideo(id, warn);
		warn.get();
		Result delete = new Result();
		MilaLiaApi.deleteVideo(id, delete);
		delete.get();
		Result gone = new Result();
		MilaLiaApi.getVideoDetails(id, gone);
		// Once the video is deleted, its details fail with status 404.
		assertTrue(gone.error().contains("\"status\":404"));
	}

	@Test
	public void eventsAndSlides() throws Throwable {
		// All six reports are started before any result is awaited. Then each is awaited, and the
		// server's event log is checked by path.
		Result[] results = new Result[6];
		for (int i = 0; i < results.length; i++) {
			results[i] = new Result();
		}
		MilaLiaApi.reportDownload("com.example.game", "1.0", results[0]);
		MilaLiaApi.reportAppInstalled("com.example.game", "1.0", results[1]);
		MilaLiaApi.reportShared("v1", "uid", 2, "look", results[2]);
		MilaLiaApi.reportVideoPlaying("v1", results[3]);
		MilaLiaApi.reportSlideShown("slide1", results[4]);
		MilaLiaApi.reportSlideClicked("slide1", results[5]);
		for (Result r : results) {
			r.get();
		}
		ArrayList<Object> paths = new ArrayList<Object>();
		for (HashMap<String, Object> event : server.events()) {
			paths.add(event.get("path"));
		}
		// containsAll ignores order and any extra events the server recorded.
		assertTrue(paths.containsAll(Arrays.asList("/event/downloadapp", "/event/install",
				"/event/snsshare", "/event/play", "/event/slide/view", "/event/slide/click")));

		Result slides = new Result();
		MilaLiaApi.getSlides(2, slides);
		assertEquals(field(slides.<ArrayList<HashMap<String, Object>>>get(), "id"), Arrays.asList("slide2"));
	}

	@Test
	public void appInfoOfBothApis() throws Throwable {
		Result info = new Result();
		MilaLiaApi.fetchAppInfo(null, info);
		assertEquals("Evvanix Show", info.<HashMap<String, Object>>get().get("name"));
		Result other = new Result();
		VideoUploadApi.requestAppInfo(null, other);
		assertEquals(2, ((ArrayList<?>) other.<HashMap<String, Object>>get().get("titles")).size());
	}

	@Test
	public void aTokenTheServerForgotIsRenewedOnce() throws Throwable {
		Result first = new Result();
		MilaLiaApi.fetchAppInfo(null, first);
		first.get();
		// This token was never issued by the server. The next call must still succeed and must
		// leave a different token stored.
		DataManager.getInstance().setToken("forgotten");
		Result again = new Result();
		MilaLiaApi.fetchAppInfo(null, again);
		assertEquals("Evvanix Show", again.<HashMap<String, Object>>get().get("name"));
		assertNotEquals("forgotten", DataManager.getInstance().getToken());
	}

	@Test
	public void anUnknownAppKeyGetsNoToken() throws Throwable {
		// Initializing the SDK again with a key the server does not know makes the call fail with
		// 403 and "Not allowed". The message is passed to assertTrue so that it shows if the check
		// fails.
		MobSDK.init(RuntimeEnvironment.getApplication(), "no-such-app");
		Result info = new Result();
		MilaLiaApi.fetchAppInfo(null, info);
		String error = info.error();
		assertTrue(error, error.contains("\"status\":403") && error.contains("Not allowed"));
	}
}
