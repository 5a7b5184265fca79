/*
 * Uploads videos through a signed backend API and a resumable file server. Backend requests are
 * JSON maps that postSignedRequest encrypts with AES, posts as raw bytes, and then decrypts and
 * checks. Public calls run on BizTask threads and report through sendResult. A typical order is
 * submitVideo, which reserves a vid and returns uploadUrl, then uploadVideo with that url. The
 * token is cached in DataManager, fetched again when empty and cleared on a 402 status.
 */
package cn.milalia.uploader.biz.upload;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.DataManager;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.uploader.biz.BizTask;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.OnReadListener;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class VideoUploadApi extends BaseBiz {
	private static final String imageUploadUrl = "http://image.rec.vendor.example/upload";
	private static final String avatarUploadUrl = "http://avatar.vendor.example/upload";
	private static final String apiBaseUrl = "http://api.rec.vendor.example";

	/**
	 * A null userId falls back to the signed-in user's id, which is also sent as myid. Only the
	 * reply's "result" part reaches the callback.
	 */
	public static void getProfile(final String userId, final Handler.Callback callback) {
		BizTask task = new BizTask("getProfile") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("appkey", MobSDK.getAppkey());
				String duid = getDeviceId();
				data.put("duid", duid);
				String myid = DataManager.getInstance().getUserId();
				data.put("myid", myid);
				data.put("userid", userId != null ? userId : myid);
				HashMap<String, Object> res = postSignedRequest(getUserInfoUrl(), data, duid, getToken(), false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onError(Throwable t) {
				sendResult(0, t, callback);
			}

		};
		task.start();
	}

	private static boolean debugMode;

	public static void setDebugMode(boolean debugMode) {
		VideoUploadApi.debugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return VideoUploadApi.debugMode;
	}

	private static String getUserInfoUrl() {
		return apiBaseUrl + "/user/baseinfo";
	}

	/**
	 * Async wrapper over fetchAppInfo: the map goes to the callback with status 1, and any thrown
	 * error goes with status 0.
	 */
	public static void requestAppInfo(final String appKey, final Handler.Callback callback) {
		BizTask task = new BizTask("getAppInfo") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> res = fetchAppInfo(appKey);
				sendResult(1, res, callback);
			}

			@Override
			protected void onError(Throwable t) {
				sendResult(0, t, callback);
			}

		};
		task.start();
	}

	private static String getAppInfoUrl() {
		return apiBaseUrl + "/app/info";
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> fetchAppInfo(String appKey) throws Throwable {
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (appKey == null) {
			appKey = MobSDK.getAppkey();
		}
		data.put("appkey", appKey);
		String duid=getDeviceId();
		data.put("duid", duid);
		data.put("userid", DataManager.getInstance().getUserId());
		HashMap<String, Object> res = postSignedRequest(getAppInfoUrl(), data, duid, getToken(), false);
		return (HashMap<String, Object>) res.get("result");
	}
	/**
	 * Begins like submitVideo by fetching the upload server info and reserving a vid. Instead of
	 * posting metadata, it records the vid through updatePolyvInfo, with videoPath sent as the
	 * videoid field.
	 */
	public static void updateVideoId(final String videoPath, final String title, final String attribute, final Handler.Callback callback) {
		BizTask task = new BizTask("updateVid") { //$NON-NLS-1$
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> polyvInfo = fetchPolyvInfo();
				// 执行http upload
				String polyvApi_files = (String) polyvInfo.get("polyvApi_files");
				AppLogger.getInstance().d("updateVid" + "\t\t\t\t" + "url: " + polyvApi_files);
				String writeToken = (String) polyvInfo.get("writetoken");
				String vid = uploadVideoId(polyvApi_files, new File(videoPath).length(), writeToken, title, null, "mp4");
				AppLogger.getInstance().d("updateVid" + "\t\t\t\t" + "vid: " + vid);
				// Appending the vid to the files endpoint rebuilds the url that uploadVideoId
				// stripped from the Location header. uploadVideo later patches this url.
				String uploadUrl = polyvApi_files + vid;
				updatePolyvInfo(videoPath ,vid);
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("uploadUrl", uploadUrl);
				res.put("vid", vid);
				sendResult(1, res, callback);
			}

			@Override
			protected void onError(Throwable t) {
				sendResult(0, t, callback);
			}
		};
		task.start();

	}

	private static String getPolyvUpdateUrl() {
		return apiBaseUrl + "/video/polyvinfo/update";
	}

	/**
	 * The reply is decrypted and status-checked but otherwise dropped, so a failure shows up only
	 * as a thrown error.
	 */
	private static void updatePolyvInfo( String videoId, String mainVid) throws Throwable {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appkey", MobSDK.getAppkey());
		String duid = getDeviceId();
		data.put("duid", duid);
		data.put("videoid", videoId);
		data.put("mainvid", mainVid);
		postSignedRequest(getPolyvUpdateUrl(), data, duid, getToken(), false);
	}

	/**
	 * Registers the video before any bytes are sent. fetchPolyvInfo supplies the endpoint and
	 * write token, uploadVideoId turns them into a vid, and submitVideoInfo posts the metadata.
	 * The callback receives the server's result map with uploadUrl and vid added.
	 */
	public static void submitVideo(final String videoPath, final String title, final HashMap<String, String> attr, final Handler.Callback callback) {
		BizTask task = new BizTask("submitVideo") { //$NON-NLS-1$
			@Override
			protected void execute() throws Throwable {
				// 获取vid信息
				HashMap<String, Object> polyvInfo = fetchPolyvInfo();
				// 执行http upload
				String polyvApi_files = (String) polyvInfo.get("polyvApi_files");
				AppLogger.getInstance().d("submitVideo" + "\t\t\t\t" + "url: " + polyvApi_files);
				String writeToken = (String) polyvInfo.get("writetoken");
				String vid = uploadVideoId(polyvApi_files, new File(videoPath).length(), writeToken, title, null, "mp4");
				AppLogger.getInstance().d("submitVideo" + "\t\t\t\t" + "vid: " + vid);

				String uploadUrl = polyvApi_files + vid;

				// 上传主要视频信息
				HashMap<String, Object> res = submitVideoInfo(videoPath, title, attr, vid);
				res.put("uploadUrl", uploadUrl);
				res.put("vid", vid);
				sendResult(1, res, callback);

			}

			@Override
			protected void onError(Throwable t) {
				sendResult(0, t, callback);
			}
		};
		task.start();
	}

	private static String getSubmitVideoUrl() {
		return apiBaseUrl + "/video/submit";
	}

	/**
	 * Status 0 carries a Throwable, 1 a result that may be null, and 2 an int percentage from
	 * uploadVideo. If an error has no callback, it is logged, and the message is still sent either
	 * way.
	 */
	private static void sendResult(int status, Object res, Handler.Callback callback) {
		if (status == 0) {
			Throwable t = (Throwable) res;
			if (callback == null) {
				AppLogger.getInstance().d("=====================");
				AppLogger.getInstance().d("throwResult catches error but callback param is null");
				AppLogger.getInstance().d(t);
				AppLogger.getInstance().d("=====================");
			}
		}
		Message msg = new Message();
		msg.arg1 = status;
		msg.obj = res;
		UIHandler.sendMessage(msg, callback);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> submitVideoInfo(String videoPath, String title, HashMap<String, String> attr,
			String vid) throws Throwable {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appkey", MobSDK.getAppkey());
		String duid = getDeviceId();
		data.put("duid", duid);
		data.put("plat", 1);
		data.put("title", title);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(videoPath);
		String strDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration metadata is in milliseconds. An unparsable value is swallowed and leaves 0.
		// Integer division turns 90500 ms into a length of 90.
		long lengthMillis = 0;
		try {
			lengthMillis = ResHelper.parseLong(strDuration);
		} catch (Throwable t) {
		}

		data.put("length", lengthMillis/1000);

		data.put("userid", DataManager.getInstance().getUserId());
		int width = ResHelper.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		int height = ResHelper.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		mmr.release();
		// Frames wider than tall give 1. Any other frame gives 2, so a 720x720 video gives 2.
		int screenType = width>height?1:2;
		data.put("screenType", screenType);
		data.put("mainvid", vid);
		// Each attribute becomes a key/value map: {"lang":"en"} becomes
		// [{"key":"lang","value":"en"}]. A null attr still sends an empty list.
		ArrayList<HashMap<String, String>> attdataArray = new ArrayList<HashMap<String, String>>();
		if (attr != null) {
			Set<Entry<String, String>> entrySet = attr.entrySet();
			for (Entry<String, String> entry : entrySet) {
				HashMap<String, String> attMap = new HashMap<String, String>();
				attMap.put("key", entry.getKey());
				attMap.put("value", entry.getValue());
				attdataArray.add(attMap);
			}
		}
		data.put("attdata", attdataArray);
		HashMap<String, Object> res = postSignedRequest(getSubmitVideoUrl(), data, duid, getToken(), false);
		return (HashMap<String, Object>) res.get("result");
	}

	private static String getPolyvUrl() {
		return apiBaseUrl + "/polyv/getPolyv";
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> fetchPolyvInfo() throws Throwable {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appkey", MobSDK.getAppkey());
		String duid = getDeviceId();
		data.put("duid", duid);
		HashMap<String, Object> res = postSignedRequest(getPolyvUrl(), data, duid, getToken(), false);
		return (HashMap<String, Object>) res.get("result");
	}

	/**
	 * Creates the upload with a POST. The declared length and write token go in headers, and
	 * title, desc and ext go as form fields only when they are non-empty. The vid is the Location
	 * header with the request url removed as a prefix: if url is U and Location is U followed by
	 * "abc", the vid is "abc". A missing Location throws.
	 */
	private static String uploadVideoId(final String url, long length, String writeToken, final String title, String desc,
			String ext) throws Throwable {
		String vid = null;
		ArrayList<KVPair<String>> headerArray = new ArrayList<KVPair<String>>();
		headerArray.add(new KVPair<String>("Final-Length", String.valueOf(length)));
		headerArray.add(new KVPair<String>("writeToken", writeToken));
		ArrayList<KVPair<String>> postDatas = new ArrayList<KVPair<String>>();
		if (!TextUtils.isEmpty(title)) {
			postDatas.add(new KVPair<String>("title", title));
		}
		if (!TextUtils.isEmpty(desc)) {
			postDatas.add(new KVPair<String>("desc", desc));
		}
		if (!TextUtils.isEmpty(ext)) {
			postDatas.add(new KVPair<String>("ext", ext));
		}
		NetworkHelper helper = new NetworkHelper();
		final HashMap<String, Object> result = new HashMap<String, Object>();
		helper.getHttpPostResponse(url, postDatas, null, headerArray, new HttpResponseCallback() {
			@Override
			public void onResponse(HttpConnection httpCon) throws Throwable {
				Map<String, List<String>> headers = httpCon.getHeaderFields();
				if (headers != null) {
					for (Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator(); it.hasNext();) {
						Entry<String, List<String>> ent = it.next();
						if ("Location".equals(ent.getKey())) {
							// vid部分
							String vidStr = ent.getValue().get(0);
							vidStr = vidStr.substring(url.length());
							result.put("vid", vidStr);
						}
					}
				}
			}

		}, null);
		vid = (String) result.get("vid");
		if (vid == null) {
			throw new Throwable("The upload service gave no Location for " + url);
		}
		return vid;
	}

	/**
	 * Reads how many bytes the server already holds from the Offset header of a HEAD request. If
	 * no Offset turns up, it throws rather than assuming 0.
	 */
	private static long queryUploadOffset(String url) throws Throwable {
		long startPoint = 0;
		boolean found = false;
		NetworkHelper helper = new NetworkHelper();
		ArrayList<KVPair<String[]>> headers = helper.httpHead(url, null, null, null, null);
		for (KVPair<String[]> pair : headers) {
			if ("Offset".equals(pair.name)) {
				String strOffset = pair.value[0];
				startPoint = ResHelper.parseLong(strOffset);
				found = true;
				break;
			}
		}
		// below Android 6.0, fall back to the Apache client to read the offset
		if (!found && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			org.apache.http.client.HttpClient client = new org.apache.http.impl.client.DefaultHttpClient();
			org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet();
			get.setURI(new URI(url));
			org.apache.http.HttpResponse response = client.execute(get);
			org.apache.http.Header[] hs = response.getAllHeaders();
			for (org.apache.http.Header h : hs) {
				if ("Offset".equals(h.getName())) {
					String strOffset = h.getValue();
					startPoint = ResHelper.parseLong(strOffset);
					found = true;
					break;
				}
			}
			client.getConnectionManager().shutdown();
		}
		if (!found) {
			throw new UploadOffsetNotFoundException();
		}
		return startPoint;
	}

	/**
	 * Resumes the file upload at uploadUrl from the server's offset. params works as a stop
	 * switch: once it holds any entry, the next progress callback throws and aborts the transfer.
	 */
	public static void uploadVideo(final String videoPath, final String uploadUrl,
			final HashMap<String, Object> params, final Handler.Callback callback) {
		BizTask task = new BizTask("uploadVideo") { //$NON-NLS-1$
			@Override
			protected void execute() throws Throwable {
				final long length = new File(videoPath).length();
				final long offset = queryUploadOffset(uploadUrl);
				AppLogger.getInstance().d("uploadVideo" + "\t\t\t" + " offset: " + offset);
				// 上传参数
				ArrayList<KVPair<String>> headerArray = new ArrayList<KVPair<String>>();
				headerArray.add(new KVPair<String>("Offset", String.valueOf(offset)));
				KVPair<String> file = new KVPair<String>("file", videoPath);
				NetworkHelper helper = new NetworkHelper();
				OnReadListener onRead = new OnReadListener() {
					@Override
					public void onRead(long count) throws IOException {
						// Progress counts the bytes already on the server. With offset 40,000,000,
						// count 10,000,000 and length 100,000,000, the result is 50. The cast to
						// int happens only after the long division.
						sendResult(2, (int) ((offset + count) * 100 / length), callback);

						if (params.size() > 0) {
							throw new RuntimeException("network is stopped");
						}
					}
				};
				// 解析返回结果
				HttpResponseCallback resultCallback = new HttpResponseCallback() {
					@Override
					public void onResponse(HttpConnection httpCon) throws Throwable {
						// Both 200 and 201 count as success. Any other status reads the error body
						// line by line and throws it as JSON with error and status keys.
						int status = httpCon.getResponseCode();
						if (status != 200 && status != 201) {
							StringBuilder sb = new StringBuilder();
							InputStreamReader isr = new InputStreamReader(httpCon.getErrorStream(),
									Charset.forName("utf-8"));
							BufferedReader reader = new BufferedReader(isr);
							String tmp = reader.readLine();
							while (tmp != null) {
								if (sb.length() > 0) {
									sb.append('\n');
								}
								sb.append(tmp);
								tmp = reader.readLine();
							}
							reader.close();
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("error", sb.toString());
							map.put("status", status);
							Hashon hashon = new Hashon();
							throw new Throwable(hashon.fromHashMap(map));
						}
					}
				};
				NetworkHelper.NetworkTimeOut networkTimeOut = null;
				// 20 * 1024 * 1024 is 20,971,520 bytes. Larger files get Integer.MAX_VALUE connect
				// and read timeouts, while smaller ones pass null.
				if (length > 20 * 1024 * 1024) { // 大于20M的视频用大超时
					networkTimeOut = new NetworkHelper.NetworkTimeOut();
					networkTimeOut.connectionTimeout = Integer.MAX_VALUE;
					networkTimeOut.readTimout = Integer.MAX_VALUE;
				}
				helper.httpPatch(uploadUrl, null, file, offset, headerArray, onRead, resultCallback, networkTimeOut);
				sendResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				sendResult(0, t, callback);
			}
		};
		task.start();
	}

	/** 时长的文本: "m:ss", from an hour "h:mm:ss" */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/** 返回当前设备的唯一标识 */
	private static String getDeviceId() throws Throwable {
		// The result serves both as the duid field and as the encryption password for most
		// requests.
		return DeviceAuthorizer.authorize(new SHAREREC());
	}


	private static String getTokenUrl() {
		return apiBaseUrl + "/token";
	}

	@SuppressWarnings("unchecked")
	private static String getToken() throws Throwable {
		DataManager dm = DataManager.getInstance();
		String token = dm.getToken();
		if (TextUtils.isEmpty(token)) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("appkey", MobSDK.getAppkey());
			data.put("duid", getDeviceId());
			HashMap<String, Object>res = postSignedRequest(getTokenUrl(), data, "<TOKEN_REQUEST_KEY>", null, false);
			HashMap<String, Object> resp = (HashMap<String, Object>) res.get("result");
			token = (String) resp.get("token");
			if (TextUtils.isEmpty(token)) {
				throw new Throwable(new Hashon().fromHashMap(res));
			}
			dm.setToken(token);
		}

		return token;
	}

	/**
	 * Every apiBaseUrl request goes through here. It writes plat=1 into data, which changes the
	 * caller's map. It then encrypts, posts and returns the decrypted map only if its status is
	 * 200.
	 */
	private static HashMap<String, Object> postSignedRequest(String url, HashMap<String, Object> data, String password,
			String token, boolean gzip) throws Throwable {
		AppLogger.getInstance().d("\t\t\t" + "url: " + url);
		data.put("plat", 1);
		byte[] postData = encodeRequest(data, password, gzip);
		return postEncrypted(url, password, token, postData);
	}

	/**
	 * The key is the 16-byte MD5 of password. Gzip, when requested, compresses the ciphertext
	 * rather than the JSON, and every shown caller passes false.
	 */
	private static byte[] encodeRequest(HashMap<String, Object> data, String password, boolean gzip) throws Throwable {
		// 描述json数据
		Hashon hashon = new Hashon();
		String descriptor = hashon.fromHashMap(data);
		AppLogger.getInstance().d("data before encode: " + descriptor);
		// 协议体加密
		byte[] key = Data.rawMD5(password);
		byte[] postData = Data.AES128Encode(key, descriptor);
		if (gzip) { // gzip
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(postData);
			gos.close();
			postData = baos.toByteArray();
		}
		return postData;
	}

	/**
	 * A result without bResp means a non-200 reply. readResponse has already put status,
	 * description and possibly errorMessage into it, and that map becomes the thrown message.
	 */
	private static HashMap<String, Object> postEncrypted(String url, String password, String token, byte[] data)
			throws Throwable {
		final HashMap<String, Object> result = postRaw(url, password, token, data);
		if (result != null && result.size() > 0) {
			byte[] bResp = (byte[]) result.get("bResp");
			if (bResp != null && bResp.length > 0) {
				String resp = decryptResponse(bResp, password);
				AppLogger.getInstance().d("resp received, length: " + resp.length());
				return parseResponse(resp);
			} else {
				throw new Throwable(new Hashon().fromHashMap(result));
			}
		} else {
			throw new Throwable("Response is empty");
		}
	}

	/**
	 * hash is the CRC32 of the exact body bytes, so the params must be rebuilt from the same
	 * postData. A missing token is sent as an empty string.
	 */
	private static ArrayList<KVPair<String>> buildRequestParams(byte[] postData, String token) throws Throwable {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
		if (TextUtils.isEmpty(token)) {
			token = "";
		}
		params.add(new KVPair<String>("token", token));
		params.add(new KVPair<String>("hash", Data.CRC32(postData)));
		params.add(new KVPair<String>("recver", "2.0.2"));
		params.add(new KVPair<String>("recplat", recPlatform));
		String authToken = DataManager.getInstance().getAuthToken();
		if (!TextUtils.isEmpty(authToken)) {
			params.add(new KVPair<String>("authtoken", authToken));
		}
		return params;
	}

	/** 发起POST请求，返回原始内容的响应 */
	private static HashMap<String, Object> postRaw(final String url, String password, final String token, final byte[] postData)
			throws Throwable {
		final HashMap<String, Object> result = new HashMap<String, Object>();
		final ByteArrayPart io = new ByteArrayPart();
		io.append(postData);
		ArrayList<KVPair<String>> params = buildRequestParams(postData, token);
		final NetworkHelper helper = new NetworkHelper();
		HttpResponseCallback callback = new HttpResponseCallback() {
			private int retryCount = 0;

			@Override
			public void onResponse(HttpConnection httpCon) throws Throwable {
				int status = httpCon.getResponseCode();
				// 有时可能出现需要重新登录的情况，这里统一回调掉那些出现这些状态码的操作。
				if (status == 402) {
					DataManager.getInstance().setToken("");
					if (retryCount < 1) {
						retryCount++;
						String retryToken = getToken();
						ArrayList<KVPair<String>> params = buildRequestParams(postData, retryToken);
						helper.rawPost(url, params, io, this, null);
						return;
					}
				}
				readResponse(httpCon, result);
			}
		};
		helper.rawPost(url, params, io, callback, null);
		return result;
	}

	/**
	 * Only a 200 reply's body is kept, read in 64 KB chunks into bResp. For any other status, the
	 * SDK-REASON header, if present, becomes errorMessage.
	 */
	private static void readResponse(HttpConnection httpCon, HashMap<String, Object> result) throws Throwable {
		int status = httpCon.getResponseCode();
		if (status == 200) {
			InputStream is = httpCon.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] temp = new byte[1024 * 64];
			int len = is.read(temp);
			while (len > 0) {
				baos.write(temp, 0, len);
				len = is.read(temp);
			}
			baos.flush();
			is.close();
			baos.close();
			result.put("bResp", baos.toByteArray());
		} else {
			if (status == 402) {//token无效
				DataManager.getInstance().setToken("");
			}
			Map<String, List<String>> headers = httpCon.getHeaderFields();
			for (Entry<String, List<String>> e : headers.entrySet()) {
				if ("SDK-REASON".equals(e.getKey())) {
					String reason = e.getValue().get(0);
					result.put("errorMessage", reason);
					break;
				}
			}
		}
		// Any reply without body bytes, including an empty 200, is given its status and a
		// localized description.
		byte[] bResp = (byte[]) result.get("bResp");
		if (bResp == null || bResp.length <= 0) {
			result.put("status", status);
			result.put("description", getErrorDesc(status));
		}
	}

	/**
	 * Reverses encodeRequest without gzip: the same MD5 key, AES-128 decoding, then UTF-8 text.
	 */
	private static String decryptResponse(byte[] bResp, String password) throws Throwable {
		byte[] key = Data.rawMD5(password);
		byte[] respData = Data.AES128Decode(key, bResp);
		String resp = new String(respData, "utf-8");
		if (TextUtils.isEmpty(resp)) {
			throw new Throwable("Response is empty");
		}
		return resp;
	}

	/** 解析服务器返回的响应 */
	private static HashMap<String, Object> parseResponse(String resp) throws Throwable {
		// 这里包括两部分：正常业务的响应结果已经服务器返回的其它错误信息（接口调用成功，但需要携带一些提示信息给客户端）
		Hashon hashon = new Hashon();
		HashMap<String, Object> res = hashon.fromJson(resp);
		if (res != null && res.size() > 0) {
			Object status = res.get("status");
			// A missing or non-Integer status throws the raw text. Any status other than 200
			// throws the map with a description added.
			if (status == null || !(status instanceof Integer)) {
				throw new Throwable(resp);
			}
			int intStatus = (Integer) status;
			if (intStatus != 200) {
				String description = getErrorDesc(intStatus);
				res.put("description", description);
				throw new Throwable(hashon.fromHashMap(res));
			}
			return res;
		} else {
			throw new Throwable("Response is empty");
		}
	}

	/** 返回特定错误码对应的描述 */
	private static String getErrorDesc(int status) {
		try {
			String descKey = "srec_error_desc_" + status;
			int resId = ResHelper.getStringRes(MobSDK.getContext(), descKey);
			if (resId > 0) {
				return MobSDK.getContext().getString(resId);
			}
		} catch (Throwable t) {
			AppLogger.getInstance().warn(t); // 异常必须吃掉，不能影响正常流程。
		}
		return null;
	}

}
