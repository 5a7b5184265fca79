package cn.milalia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.uploader.biz.upload.VideoUploadApi;

import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import standin.StandInServer;

/** Runs each test with the server stand-in up and the SDK started with its app key. */
public abstract class ServerTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		MobSDK.init(RuntimeEnvironment.getApplication(), StandInServer.APP_KEY);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs up and in as a new user. */
	public static HashMap<String, Object> signUpAndIn(String nickname) throws Throwable {
		Result up = new Result();
		MilaLiaApi.signUp(nickname, "secret1", up);
		up.get();
		Result in = new Result();
		MilaLiaApi.signIn(nickname, "secret1", in);
		return in.get();
	}

	/** Tells the device's decoder (Robolectric's) that the file is a 4 s clip of 64x48. */
	public static void decoderKnows(File clip) {
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
	}

	/** The committed 4 s clip (keyframes every second) as a file of its own. */
	public static File committedClip(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		InputStream in = ServerTestBase.class.getResourceAsStream("/clip.mp4");
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		return file;
	}

	/** Submits a clip of the given title; gives the submit's result. */
	public static HashMap<String, Object> submit(File clip, String title) throws Throwable {
		decoderKnows(clip);
		Result submit = new Result();
		VideoUploadApi.submitVideo(clip.getPath(), title, null, submit);
		return submit.get();
	}

	/** Uploads a 6x4 image as the signed-in user's avatar; gives its URL. */
	public static String setAvatar() throws Throwable {
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Result upload = new Result();
		MilaLiaApi.uploadAvatar(image.getPath(), upload);
		String url = upload.get();
		Result avatar = new Result();
		MilaLiaApi.updateAvatar(url, avatar);
		avatar.get();
		return url;
	}

	public static File bytesFile(String name, int size) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** The texts of the views on show, in order. */
	public static ArrayList<String> texts(View view) {
		ArrayList<String> texts = new ArrayList<String>();
		if (!view.isShown()) {
			return texts;
		} else if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Idles the main looper until the condition holds (20 s at most). */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** The messages an API call posts to its callback. */
	public static class Result implements Handler.Callback {
		public final ArrayList<Message> messages = new ArrayList<Message>();

		@Override
		public boolean handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
			return false;
		}

		private Message last() {
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}

		/** Waits for the call's end and gives its result; a failure is thrown. */
		@SuppressWarnings("unchecked")
		public <T> T get() throws Throwable {
			waitFor(new Condition() {
				public boolean holds() {
					return last() != null && last().arg1 != 2;
				}
			});
			if (last().arg1 == 0) {
				throw (Throwable) last().obj;
			}
			return (T) last().obj;
		}

		/** Waits for the call's failure and gives its message. */
		public String error() throws Throwable {
			try {
				get();
			} catch (AssertionError e) {
				throw e;
			} catch (Throwable t) {
				return t.getMessage();
			}
			throw new AssertionError("the call did not fail");
		}
	}
}
