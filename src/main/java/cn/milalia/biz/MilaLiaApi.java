/*
 * Wraps the video backend's HTTP API in static calls that build a parameter map, send it through
 * post and report back through a Handler.Callback. post encodes the map as JSON, encrypts it with
 * AES-128 keyed by the MD5 of the duid, sends it with appkey, token, CRC32 hash and any authtoken,
 * then decrypts the reply and throws unless its JSON status is 200. The DataManager singleton
 * holds shared state: the access token, cached by getToken and cleared on HTTP 402, plus the login
 * and profile data written after successful calls. Async calls finish via postResult with code 1
 * and the result, or 0 and the Throwable.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.AppLogger;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.DataManager;
import cn.milalia.uploader.biz.BizTask;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 接口网络访问的接口
 */
public class MilaLiaApi extends BaseBiz {
    /**
     * Root that every get...Url helper except getAvatarUploadUrl appends an endpoint path to; all
     * encrypted JSON requests go under it.
     */
    private static final String apiBaseUrl = "http://api.rec.mob.com";
    private static final String imageUploadUrl = "http://image.rec.mob.com/upload";
    /**
     * Multipart target for uploadAvatar, which posts to it directly instead of going through post
     * and the encrypted pipeline.
     */
    private static final String avatarUploadUrl = "http://avatar.mob.com/upload";
    private static boolean debugMode = false;
    
    /** 设置调试模式 */
    public static void setDebugMode(boolean value) {
        debugMode = value;
    }
    
    /** 获取调试模式 */
    public static boolean isDebugMode() {
        return debugMode;
    }
    
    /** 获取duid */
    private static String getDuid() throws Throwable {
        // Device id from DeviceAuthorizer for the SHAREREC module; each request fetches it afresh
        // and uses it both as a body field and as the source of the AES key, so the same value
        // must reach encodeRequest and decodeResponse for one request.
        return DeviceAuthorizer.authorize(new SHAREREC());
    }
    
    /** 获取token的URL */
    private static String getTokenUrl() {
        return apiBaseUrl + "/token";
    }
    
    /** 获取token */
    private static String getToken() throws Throwable {
        // The cached token is returned as is; only a null or empty cache triggers a network fetch,
        // so after a 402 clears it to an empty string the next call fetches a new one.
        String token = DataManager.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            HashMap<String, Object> req = new HashMap<String, Object>();
            req.put("appkey", MobSDK.getAppkey());
            req.put("duid", getDuid());
            // The token request itself goes through post with a null token and the fixed string
            // given here in place of a device duid, so its body is encrypted and its reply
            // decrypted with a key derived from that string rather than from the device id.
            HashMap<String, Object> hashMap = post(getTokenUrl(), req,
                    "sdk.sharesdk.sdk", null, false);
            HashMap<String, Object> res = (HashMap<String, Object>) hashMap
                    .get("result");
            token = (String) res.get("token");
            // An empty token counts as failure: the whole reply map, serialized to JSON, becomes
            // the Throwable message and nothing is cached.
            if (TextUtils.isEmpty(token)) {
                throw new Throwable(new Hashon().fromHashMap(hashMap));
            }
            // Cached so every later request reuses it until a 402 response clears it.
            DataManager.getInstance().setToken(token);
        }
        return token;
    }
    
    /** 登录的URL */
    private static String getLoginUrl() {
        return apiBaseUrl + "/user/login/v2";
    }

    /** 用户登录 */
    public static void signIn(final String phone,
                    final String password,
                    final Handler.Callback cb) {
        // execute does the request and reports success with code 1; onError forwards any failure
        // to cb with code 0, matching postResult's contract used by all the tasks below.
        new BizTask("signin") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                // getToken() is evaluated as an argument of post, so on an empty token cache a
                // token request runs before the login request, and both use this duid or the fixed
                // token string respectively.
                String duid = getDuid();
                req.put("duid", duid);
                // The phone argument is sent under nickname, so signIn and signUp put the login
                // name in the same field.
                req.put("nickname", phone);
                req.put("password", password);
                HashMap<String, Object> hashMap = post(getLoginUrl(), req,
                        duid, getToken(), false);
                HashMap<String, Object> res = (HashMap<String, Object>) hashMap
                        .get("result");
                // Stored so buildParams attaches it as authtoken to every later request, including
                // ones from other methods in this class.
                String authToken = (String) res.get("authtoken");
                DataManager.getInstance().setAuthToken(authToken);
                HashMap<String, Object> user = (HashMap<String, Object>) res
                        .get("user");
                // The casts assume id and nickname arrive as JSON strings inside the reply's user
                // map; any other type raises ClassCastException, which ends up in onError.
                String id = (String) user.get("id");
                String nickname = (String) user.get("nickname");
                DataManager.getInstance().setUserId(id);
                DataManager.getInstance().setNickname(nickname);
                // The password cached is the one the caller supplied, not anything returned by the
                // server.
                DataManager.getInstance().setPassword(password);

                // The whole user map is cached so updateNickname, updateAvatar and bindPhone can
                // later patch single keys in it.
                DataManager.getInstance().setUserInfo(user);

                // The callback receives the user map, not the full reply.
                postResult(1, user, cb);
            }
        }.start();
    }

    /** 注册用户的URL */
    private static String getSignupUrl() {
        return apiBaseUrl + "/signup";
    }

    /** 注册用户 */
    public static void signUp(final String nickname,
                    final String password,
                    final Handler.Callback cb) {
        new BizTask("signup") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("nickname", nickname);
                req.put("password", password);
                HashMap<String, Object> hashMap = post(getSignupUrl(), req,
                        duid, getToken(), false);
                HashMap<String, Object> res = (HashMap<String, Object>) hashMap
                        .get("result");
                // Unlike signIn, no authtoken is read from this reply, so buildParams keeps
                // sending whatever auth token was cached before, if any.
                HashMap<String, Object> user = (HashMap<String, Object>) res
                        .get("user");
                String id = (String) user.get("id");
                DataManager.getInstance().setUserId(id);
                // Caches the requested nickname rather than reading it back from the reply's user
                // map.
                DataManager.getInstance().setNickname(nickname);
                DataManager.getInstance().setPassword(password);

                DataManager.getInstance().setUserInfo(user);
                postResult(1, user, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }
    
    /** 上传头像的接口 */
    private static String getAvatarUploadUrl() {
    	return avatarUploadUrl;
    }

    /** 上传头像 */
    public static void uploadAvatar(final String filepath, final Handler.Callback cb) {
        new BizTask("uploadAvatar") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                // Multipart upload: the file goes as the file part, and the MD5 of its contents,
                // the app key and duid go as plain parameters; the body is not AES-encrypted and
                // no token or plat is sent.
                ArrayList<KVPair<String>> files = new ArrayList<KVPair<String>>();
                files.add(new KVPair<String>("file", filepath));
                ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
                File file = new File(filepath);
                String checksum = Data.MD5(file);
                params.add(new KVPair<String>("checksum", checksum));
                String appKey = MobSDK.getAppkey();
                params.add(new KVPair<String>("appkey", appKey));
                String duid = getDuid();
                params.add(new KVPair<String>("duid", duid));

                final HashMap<String, Object> response = new HashMap<String, Object>();
                NetworkHelper nh = new NetworkHelper();
                // The callback only copies status and body into response through readResponse; the
                // checks below read that map, so they rely on httpPost having invoked the callback
                // before returning.
                nh.httpPost(getAvatarUploadUrl(), params, files, null, new HttpResponseCallback() {
                    @Override
                    public void onResponse(HttpConnection resp) throws Throwable {
                        readResponse(resp, response);
                    }
                }, null);
                
                // readResponse always puts at least one entry, so an empty map means the callback
                // never ran.
                if (response == null || response.size() <= 0) {
                    throw new Throwable("Response is empty");
                }
                // On a non-200 reply readResponse stores status, description and any SDK-REASON
                // header instead of bResp, and that map, as JSON, becomes the error message.
                byte[] bResp = (byte[]) response.get("bResp");
                if (bResp == null || bResp.length <= 0) {
                    Hashon hashon = new Hashon();
                    throw new Throwable(hashon.fromHashMap(response));
                }
                
                // Unlike the encrypted pipeline, the reply is read directly as UTF-8 JSON;
                // parseResponse still throws unless its status field is 200.
                String resp = new String(bResp, "utf-8");
                HashMap<String, Object> hashMap = parseResponse(resp);
                // Only the result entry of the reply is handed to the callback.
                Object avatarURL = hashMap.get("result");
                postResult(1, avatarURL, cb);
            }
        }.start();
    }

    /** 上报下载的接口 */
    private static String getDownloadAppUrl() {
        return apiBaseUrl + "/event/downloadapp";
    }

    /**
     * @param appPkg App的包名
     */
    public static void reportDownload(final String appPkg,
                                      final String appVer,
                                      final Handler.Callback cb) {
        new BizTask("onDownload") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                DeviceHelper dh = DeviceHelper.getInstance(MobSDK.getContext());
                // The advertising id and a network type code come from DeviceHelper for the app
                // context held by MobSDK.
                req.put("advertid", dh.getAdvertisingID());
                req.put("apppkg", appPkg);
                req.put("appver", appVer);
                // post sets plat to 1 again before encoding, so this entry has no effect on what
                // is sent.
                req.put("plat", 1);
                req.put("networktype", dh.getNetworkTypeForStatic());
                // Client clock in milliseconds since the epoch, taken when the task runs rather
                // than when reportDownload was called.
                req.put("timestamp", System.currentTimeMillis());

                // The reply body is discarded; success means only that parseResponse saw status
                // 200, and the callback gets null.
                post(getDownloadAppUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 上报安装结果的接口 */
    private static String getInstallUrl() {
        return apiBaseUrl + "/event/install";
    }

    /**
     * @param appPkg App的包名
     */
    public static void reportAppInstalled(final String appPkg,
                                          final String appVer,
                                          final Handler.Callback cb) {
        new BizTask("onAppInstalled") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("apppkg", appPkg);
                req.put("appver", appVer);

                DeviceHelper dh = DeviceHelper.getInstance(MobSDK.getContext());
                String manufacturer = dh.getManufacturer();
                // Null or empty manufacturer and model are sent as empty strings, so the factory
                // and model keys are present in every install report.
                req.put("factory", TextUtils.isEmpty(manufacturer) ? "" : manufacturer);
                String model = dh.getModel();
                req.put("model", TextUtils.isEmpty(model) ? "" : model);

                post(getInstallUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 上报分享 */
    private static String getSnsShareUrl() {
        return apiBaseUrl + "/event/snsshare";
    }

    /**
     * @param videoid 视频ID号
     * @param snsUid  社交平台用户id
     * @param snsPlat 社交平台标识
     * @param content 分享的文本内容
     */
    public static void reportShared(final String videoid,
                                    final String snsUid,
                                    final int snsPlat,
                                    final String content,
                                    final Handler.Callback cb) {
        new BizTask("afterShared") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("videoid", videoid);
                req.put("snsuid", snsUid);
                req.put("snsplat", snsPlat);
                req.put("content", content);

                DeviceHelper dh = DeviceHelper.getInstance(MobSDK.getContext());
                // Here apppkg and appver describe the host app via DeviceHelper, whereas
                // reportDownload and reportAppInstalled take the package and version from the
                // caller.
                req.put("apppkg", dh.getPackageName());
                req.put("appver", dh.getAppVersionName());
                req.put("sdkver", 20002);
                req.put("plat", 1);
                req.put("networktype", dh.getNetworkTypeForStatic());
                req.put("timestamp", System.currentTimeMillis());

                post(getSnsShareUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 获取App的URL */
    private static String getAppInfoUrl() {
        return apiBaseUrl + "/app/info";
    }

    /**
     * @param appKey 指定appKey以提供其它App的信息
     */
    public static HashMap<String, Object> getAppInfo(String appKey) throws Throwable {
        HashMap<String, Object> req = new HashMap<String, Object>();
        // A null appKey falls back to this app's key, so callers can query another app by passing
        // its key.
        req.put("appkey", appKey == null ? MobSDK.getAppkey() : appKey);
        // Runs on the calling thread: the token fetch, if needed, and the info request both block,
        // and failures are thrown rather than reported through a callback.
        String duid = getDuid();
        req.put("duid", duid);
        String userId = DataManager.getInstance().getUserId();
        req.put("userid", userId);

        HashMap<String, Object> hashMap = post(getAppInfoUrl(), req, duid, getToken(), false);
        // Returns only the result map; the outer status was already checked by parseResponse.
        return (HashMap<String, Object>) hashMap.get("result");
    }

    /**
     * @param appKey 指定appKey以提供其它App的信息
     */
    public static void fetchAppInfo(final String appKey, final Handler.Callback cb) {
        new BizTask("getAppInfo") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                // Reuses getAppInfo so the blocking and the callback entry points build identical
                // requests.
                postResult(1, getAppInfo(appKey), cb);
            }
        }.start();
    }

    /** 获取视频详情的URL */
    private static String getVideoDetailUrl() {
        return apiBaseUrl + "/video/detail";
    }

    /**
     * @param videoId 视频ID号
     */
    public static void getVideoDetails(final String videoId,
                                       final Handler.Callback cb) {
        new BizTask("getVideoDetails") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("videoid", videoId);
                // The cached user id goes under viewerid here, not userid as in most other
                // requests.
                req.put("viewerid", DataManager.getInstance().getUserId());

                HashMap<String, Object> hashMap = post(getVideoDetailUrl(), req, duid,
                        getToken(), false);

                // The result object is forwarded without a cast; its shape is whatever the server
                // returned.
                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 上报调用视频播放的URL */
    private static String getPlayUrl() {
        return apiBaseUrl + "/event/play";
    }

    /**
     * @param videoId 视频ID号
     */
    public static void reportVideoPlaying(final String videoId,
                                          final Handler.Callback cb) {
        new BizTask("onVideoPlaying") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("videoid", videoId);
                // Play events carry a client timestamp like the download and share reports, but no
                // device details.
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("timestamp", System.currentTimeMillis());
                req.put("plat", 1);

                post(getPlayUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 获取视频评论的URL */
    private static String getVideoCommentsUrl() {
        return apiBaseUrl + "/video/comments";
    }

    /**
     * @param videoId   视频ID号
     * @param pageIndex 页面指定
     * @param pageSize  每页数量
     */
    public static void getVideoComments(final String videoId,
                                        final int pageIndex,
                                        final int pageSize,
                                        final Handler.Callback cb) {
        new BizTask("getVideoComments") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("videoid", videoId);
                // pageIndex and pageSize are passed through unchecked; zero or negative values go
                // to the server as they are.
                req.put("pageindex", pageIndex);
                req.put("pagesize", pageSize);

                HashMap<String, Object> hashMap = post(getVideoCommentsUrl(), req, duid,
                        getToken(), false);

                // Forwards the result entry as is; callers cast it according to the server's
                // response shape.
                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 获取视频点赞的URL */
    private static String getLikeUrl() {
        return apiBaseUrl + "/video/like";
    }

    /**
     * @param videoId 视频ID号
     */
    public static void likeVideo(final String videoId,
                                 final Handler.Callback cb) {
        new BizTask("likeVideo") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("videoid", videoId);

                // Each call posts one like request; nothing here tracks liked state or prevents
                // repeated likes.
                post(getLikeUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 获取评论的URL */
    private static String getCommentUrl() {
        return apiBaseUrl + "/video/comment";
    }

    /**
     * @param videoId     视频ID
     * @param description 评论内容
     */
    public static void commentVideo(final String videoId,
                                    final String description,
                                    final Handler.Callback cb) {
        new BizTask("commentVideo") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("videoid", videoId);
                // The comment text goes under content, and unlike likeVideo the reply's result
                // entry is forwarded to the callback.
                req.put("content", description);
                req.put("plat", 1);

                HashMap<String, Object> hashMap = post(getCommentUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 获取举报的URL */
    private static String getWarningUrl() {
        return apiBaseUrl + "/video/warning";
    }

    /**
     * @param videoId 视频ID号
     */
    public static void warnVideo(final String videoId,
                                 final Handler.Callback cb) {
        new BizTask("commentVideo") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("videoid", videoId);

                // Only the user id and video id are sent; no reason text accompanies the report.
                post(getWarningUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }
        }.start();
    }

    /** 获取App所有视频的URL */
    private static String getAppVideosUrl() {
        return apiBaseUrl + "/app/videos";
    }

    /**
     * @param appKey    App的appKey, 为null时使用当前App
     * @param pageIndex 页面指定
     * @param pageSize  每页数量
     * @param orderBy   视频列表排序规则
     */
    public static void getAppVideos(final String appKey,
                                    final int pageIndex,
                                    final int pageSize,
                                    final int orderBy,
                                    final Handler.Callback cb) {
        new BizTask("getAppVideoes") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                // A null appKey means the current app; orderBy is forwarded as an integer without
                // local validation.
                req.put("appkey", appKey == null ? MobSDK.getAppkey() : appKey);
                String duid = getDuid();
                req.put("duid", duid);
                req.put("orderby", orderBy);
                req.put("pageindex", pageIndex);
                req.put("pagesize", pageSize);
                req.put("userid", DataManager.getInstance().getUserId());

                HashMap<String, Object> hashMap = post(getAppVideosUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 获取用户视频的URL */
    private static String getUserVideosUrl() {
        return apiBaseUrl + "/user/videos";
    }

    /**
     * @param userId    用户ID号
     * @param pageIndex 页面指定
     * @param pageSize  每页数量
     */
    public static void getUserVideos(final String userId,
                                     final int pageIndex,
                                     final int pageSize,
                                     final Handler.Callback cb) {
        new BizTask("getUserVideoList") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                // A null userId lists the signed-in user's own videos through the cached id.
                req.put("userid", userId == null ? DataManager.getInstance().getUserId() : userId);
                req.put("pageindex", pageIndex);
                req.put("pagesize", pageSize);

                HashMap<String, Object> hashMap = post(getUserVideosUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 获取近期的热点视频 */
    private static String getTopHotUrl() {
        return apiBaseUrl + "/videos/tophot";
    }

    /**
     * @param pageIndex 页面指定
     * @param pageSize  每页数量
     */
    public static void getPopularVideos(final int pageIndex,
                                        final int pageSize,
                                        final Handler.Callback cb) {
        new BizTask("getPopularVideoes") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("pageindex", pageIndex);
                req.put("pagesize", pageSize);

                // No user id is sent, so the popular list does not depend on who is signed in.
                HashMap<String, Object> hashMap = post(getTopHotUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 获取用户信息的URL */
    private static String getBaseInfoUrl() {
        return apiBaseUrl + "/user/baseinfo";
    }

    /**
     * @param userId 用户ID号
     */
    public static void getProfile(final String userId,
                                  final Handler.Callback cb) {
        new BizTask("getProfile") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                String myid = DataManager.getInstance().getUserId();
                req.put("myid", myid);
                // myid is always the cached id and userid defaults to it, so getProfile(null, cb)
                // fetches the signed-in user's own profile.
                req.put("userid", userId != null ? userId : myid);

                HashMap<String, Object> hashMap = post(getBaseInfoUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /** 更新昵称的URL */
    private static String getNicknameUrl() {
        return apiBaseUrl + "/user/nickname";
    }

    /**
     * @param nickname 用户的昵称
     */
    public static void updateNickname(final String nickname,
                                      final Handler.Callback cb) {
        new BizTask("updateNickname") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("nickname", nickname);

                post(getNicknameUrl(), req, duid, getToken(), false);

                // The local cache changes only after post returns without throwing, so a rejected
                // update leaves the stored nickname and user map as they were.
                DataManager.getInstance().setNickname(nickname);
                // Reads, patches and writes back the cached user map so its other fields stay
                // intact.
                HashMap<String, Object> data = DataManager.getInstance().getUserInfo();
                data.put("nickname", nickname);
                DataManager.getInstance().setUserInfo(data);

                postResult(1, null, cb);
            }
        }.start();
    }

    /** 更新头像的URL */
    private static String getAvatarUrl() {
        return apiBaseUrl + "/user/avatar";
    }

    /**
     * @param avatar 新的头像
     */
    public static void updateAvatar(final String avatar,
                                    final Handler.Callback cb) {
        new BizTask("updateAvatar") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("avatar", avatar);

                post(getAvatarUrl(), req, duid, getToken(), false);
                // Patched only after the server accepts the change, keeping the cached avatar in
                // step with the value that was sent.
                HashMap<String, Object> data = DataManager.getInstance().getUserInfo();
                data.put("avatar", avatar);
                DataManager.getInstance().setUserInfo(data);
                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 修改密码的URL */
    private static String getChangePasswordUrl() {
        return apiBaseUrl + "/user/changepassword";
    }

    /**
     * @param oldPassword 原始密码
     * @param newPassword 新密码
     */
    public static void changePassword(final String oldPassword,
                                      final String newPassword,
                                      final Handler.Callback cb) {
        new BizTask("changePassword") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                // The old password goes under password and the new one under newpassword;
                // encodeRequest removes both keys from its debug log, though both are still
                // encrypted into the body.
                req.put("password", oldPassword);
                req.put("newpassword", newPassword);

                post(getChangePasswordUrl(), req, duid, getToken(), false);
                // The cached password is replaced only after success, so a rejected change keeps
                // the old one stored.
                DataManager.getInstance().setPassword(newPassword);
                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 绑定手机号码的URL */
    private static String getBindPhoneUrl() {
        return apiBaseUrl + "/user/bindphone";
    }

    /**
     * @param country 国际码
     * @param phone   手机号
     */
    public static void bindPhone(final String country,
                                 final String phone,
                                 final Handler.Callback cb) {
        new BizTask("bindPhone") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("country", country);
                req.put("phone", phone);

                post(getBindPhoneUrl(), req, duid, getToken(), false);

                // Only phone is written into the cached user map; country is sent to the server
                // but not cached.
                HashMap<String, Object> data = DataManager.getInstance().getUserInfo();
                data.put("phone", phone);
                DataManager.getInstance().setUserInfo(data);

                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 获取banner的URL */
    private static String getBannerUrl() {
        return apiBaseUrl + "/app/banner";
    }

    /**
     * @param position 展示位置
     */
    public static void getSlides(final int position,
                                 final Handler.Callback cb) {
        new BizTask("getSlides") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("position", position);

                HashMap<String, Object> hashMap = post(getBannerUrl(), req, duid,
                        getToken(), false);

                // The result entry is forwarded unchanged; position only selects what the server
                // returns.
                postResult(1, hashMap.get("result"), cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 查询手机号码是否被注册的URL */
    private static String getCheckPhoneUrl() {
        return apiBaseUrl + "/user/checkphone";
    }

    /**
     * @param phone 手机号
     */
    public static boolean checkPhoneRegistered(final String phone) throws Throwable {
        HashMap<String, Object> req = new HashMap<String, Object>();
        req.put("appkey", MobSDK.getAppkey());
        String duid = getDuid();
        req.put("duid", duid);
        req.put("phone", phone);

        try {
            // A registered number shows up as JSON status 422, which parseResponse turns into a
            // Throwable whose message is the reply serialized back to JSON; the catch below
            // inspects that text.
            post(getCheckPhoneUrl(), req, duid, getToken(), false);
        } catch (Throwable t) {
            String message = t.getMessage();
            // Example: a reply with status 422 makes parseResponse throw with a message containing
            // "status":422, so this returns true; any other failure, such as a network error or
            // status 500, is rethrown. The match depends on Hashon writing the key and value with
            // no space between them.
            if (message != null && message.contains("\"status\":422")) {
                return true;
            }
            throw t;
        }
        // Status 200 means the number is not registered, so the result is false.
        return false;
    }

    /** 上报slide展示的URL */
    private static String getSlideViewUrl() {
        return apiBaseUrl + "/event/slide/view";
    }

    /**
     * @param slideId slide的ID号
     */
    public static void reportSlideShown(final String slideId,
                                        final Handler.Callback cb) {
        new BizTask("onSlideShown") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("slideid", slideId);

                // Event reports like this one pass only success or failure to cb, with a null
                // result object.
                post(getSlideViewUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 上报slide点击的URL */
    private static String getSlideClickUrl() {
        return apiBaseUrl + "/event/slide/click";
    }

    /**
     * @param slideId slide的ID号
     */
    public static void reportSlideClicked(final String slideId,
                                          final Handler.Callback cb) {
        new BizTask("onSlideClicked") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("slideid", slideId);

                // Same request shape as reportSlideShown; only the endpoint differs.
                post(getSlideClickUrl(), req, duid, getToken(), false);
                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 删除视频 */
    private static String getDeleteVideoUrl() {
        return apiBaseUrl + "/video/delete";
    }

    /**
     * @param videoId 视频ID号
     */
    public static void deleteVideo(final String videoId,
                                   final Handler.Callback cb) {
        new BizTask("deleteVidoe") {
            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("userid", DataManager.getInstance().getUserId());
                req.put("videoid", videoId);
                // The cached user id accompanies the video id; the callback receives null on
                // success.
                post(getDeleteVideoUrl(), req, duid, getToken(), false);

                postResult(1, null, cb);
            }

            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }
        }.start();
    }

    /** 获取点赞用户列表的URL */
    private static String getVideoLikesUrl() {
        return apiBaseUrl + "/video/like/user";
    }

    /**
     * @param videoId 视频ID号
     * @param size    数量
     */
    public static void getVideoLikes(final String videoId,
                                     final int size,
                                     final Handler.Callback cb) {
        new BizTask("getVideoLikes") {
            @Override
            protected void onError(Throwable t) {
                postResult(0, t, cb);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> req = new HashMap<String, Object>();
                req.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                req.put("duid", duid);
                req.put("videoid", videoId);
                // size is forwarded as an integer without local bounds checking.
                req.put("size", size);

                HashMap<String, Object> hashMap = post(getVideoLikesUrl(), req, duid,
                        getToken(), false);

                postResult(1, hashMap.get("result"), cb);
            }
        }.start();
    }

    /**
     * 回调结果
     * @param code 1为成功, 0为失败
     * @param obj  成功时为返回值, 失败时为异常
     * @param cb 回调的接口
     */
    private static void postResult(int code, Object obj, Handler.Callback cb) {
        // A failure with no callback is logged so the Throwable is not lost; the message is still
        // sent afterwards even when cb is null.
        if (0 == code) {
            Throwable t = (Throwable) obj;
            if (cb == null) {
                AppLogger.getInstance().d("=====================");
                AppLogger.getInstance().d("throwResult catches error but callback param is null");
                AppLogger.getInstance().d(t);
                AppLogger.getInstance().d("=====================");
            }
        }
        // arg1 carries the code and obj the result or Throwable, so a callback must check arg1
        // before casting obj.
        Message msg = new Message();
        msg.arg1 = code;
        msg.obj = obj;
        UIHandler.sendMessage(msg, cb);
    }

    /**
     * 提交数据
     * @param url    提交的接口
     * @param params 提交的数据
     * @param duid   设备的标识
     * @param token  提交使用的令牌
     * @param gzip   是否启用gzip压缩
     * @return 返回获取的数据
     */
    private static HashMap<String, Object> post(String url,
                                                HashMap<String, Object> params,
                                                String duid,
                                                String token,
                                                boolean gzip) throws Throwable {
        // Only the endpoint is logged here; the parameters are logged, without passwords, in
        // encodeRequest.
        AppLogger.getInstance().d("\t\t\turl: " + url);
        // Every request gets plat = 1 before encoding, overriding any plat the caller put; this
        // writes into the caller's map.
        params.put("plat", 1);
        // The same duid is used for encryption here and for decryption in sendRequest, so both
        // halves of one call use one key.
        byte[] req = encodeRequest(params, duid, gzip);
        return sendRequest(url, duid, token, req);
    }

    /** 编码应该发送的服务器的数据 */
    private static byte[] encodeRequest(HashMap<String, Object> params,
                                        String duid,
                                        boolean gzip) throws Throwable {
        Hashon hashon = new Hashon();
        // The JSON text of the full map, passwords included, is what gets encrypted.
        String data = hashon.fromHashMap(params);
        // 日志中不输出密码
        HashMap<String, Object> logParams = new HashMap<String, Object>(params);
        logParams.remove("password");
        logParams.remove("newpassword");
        AppLogger.getInstance().d("data before encode: " + hashon.fromHashMap(logParams));

        // rawMD5 yields 16 bytes, exactly an AES-128 key, so a duid string of any length maps to a
        // key of the right size.
        byte[] key = Data.rawMD5(duid);
        byte[] req = Data.AES128Encode(key, data);
        // gzip compresses the ciphertext, not the JSON; every caller in this class passes false.
        if (gzip) {
            ByteArrayOutputStream bi = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bi);
            gos.write(req);
            gos.flush();
            // close writes the gzip trailer, so toByteArray must come after it to get a complete
            // stream.
            gos.close();
            req = bi.toByteArray();
        }
        return req;
    }

    /** 发送请求 */
    private static HashMap<String, Object> sendRequest(final String url,
                                                       final String duid,
                                                       String token,
                                                       final byte[] req) throws Throwable {
        // The encrypted body is wrapped once and reused unchanged by the retry below, so the CRC32
        // hash in the parameters stays valid for both attempts.
        final ByteArrayPart part = new ByteArrayPart();
        part.append(req);
        // These parameters carry the token passed in; the retry rebuilds them with a freshly
        // fetched token.
        final ArrayList<KVPair<String>> params = buildParams(req, token);

        final NetworkHelper nh = new NetworkHelper();
        final HashMap<String, Object> response = new HashMap<String, Object>();
        nh.rawPost(url, params, part, new HttpResponseCallback() {
            // The counter lives on this callback instance, which the retry passes back to rawPost,
            // so at most one retry happens per sendRequest call.
            private int retries = 0;

            @Override
            public void onResponse(HttpConnection resp) throws Throwable {
                // On a second 402 the retry limit is reached and the reply falls through to
                // readResponse, which records status 402 and clears the token again.
                if (resp.getResponseCode() == 402) {
                    // token失效, 清除后重新获取并重试一次
                    DataManager.getInstance().setToken("");
                    if (retries < 1) {
                        retries++;
                        // getToken sees the emptied cache and issues its own post to the token
                        // endpoint, nested inside this callback, before the retry is sent.
                        ArrayList<KVPair<String>> params = buildParams(req, getToken());
                        nh.rawPost(url, params, part, this, null);
                        // Returning here leaves response untouched; the retried call runs this
                        // same callback, which fills it.
                        return;
                    }
                }
                readResponse(resp, response);
            }
        }, null);

        // The map is read after rawPost returns, so this relies on the callback, including any
        // retry, having run within rawPost.
        if (response == null || response.size() <= 0) {
            throw new Throwable("Response is empty");
        }
        byte[] bResp = (byte[]) response.get("bResp");
        // No body bytes means a non-200 HTTP status; the map with status, description and possibly
        // errorMessage becomes the Throwable message as JSON.
        if (bResp == null || bResp.length <= 0) {
            Hashon hashon = new Hashon();
            throw new Throwable(hashon.fromHashMap(response));
        }

        String resp = decodeResponse(bResp, duid);
        // The decrypted JSON is logged in full before its status is checked.
        AppLogger.getInstance().d("resp: " + resp);
        return parseResponse(resp);
    }

    /** 生成需要提交的参数 */
    private static ArrayList<KVPair<String>> buildParams(byte[] data,
                                                         String token) throws Throwable {
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        String appKey = MobSDK.getAppkey();
        params.add(new KVPair<String>("appkey", appKey));

        // A null or empty token is sent as an empty value rather than omitted, which is the case
        // for the token request itself.
        params.add(new KVPair<String>("token", TextUtils.isEmpty(token) ? "" : token));

        // CRC32 over the exact bytes placed in the part, that is the ciphertext after any gzip, so
        // it must be computed from the same array that is sent.
        String hash = Data.CRC32(data);
        params.add(new KVPair<String>("hash", hash));

        params.add(new KVPair<String>("recver", "2.0.2"));
        // recver is a fixed string and recplat comes from recPlatform; both go with every
        // encrypted request.
        params.add(new KVPair<String>("recplat", recPlatform));

        // authtoken is added only once a login has stored one; before that, requests go out
        // without the key.
        String aToken = DataManager.getInstance().getAuthToken();
        if (!TextUtils.isEmpty(aToken)) {
            params.add(new KVPair<String>("authtoken", aToken));
        }
        return params;
    }

    /** 读取请求结果 */
    private static void readResponse(HttpConnection conn,
                                     HashMap<String, Object> response) throws Throwable {
        int code = conn.getResponseCode();
        if (code == 200) {// 成功返回的数据
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ch;
            // Reads in 64 KB chunks until read returns -1; the body is kept as raw bytes because
            // sendRequest decrypts it later and uploadAvatar decodes it as text.
            byte[] b = new byte[1024 * 64];
            while ((ch = in.read(b)) > 0) {
                out.write(b, 0, ch);
            }
            out.flush();
            in.close();
            out.close();
            response.put("bResp", out.toByteArray());
        } else { // 失败返回的数据
            // Also done in sendRequest's callback; here it covers uploadAvatar and a 402 on the
            // retried request, so the next getToken fetches anew.
            if (code == 402) {
                DataManager.getInstance().setToken("");
            }
            // Only the first value of the SDK-REASON header is kept; comparing from the literal
            // side tolerates a null header key.
            Map<String, List<String>> headers = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if ("SDK-REASON".equals(entry.getKey())) {
                    response.put("errorMessage", entry.getValue().get(0));
                    break;
                }
            }
        }
        // Runs for both branches, so a 200 with an empty body also gets status and description.
        // Example: a 500 reply yields status 500, the resource text or null as description, and
        // errorMessage if the header was present.
        byte[] bResp = (byte[]) response.get("bResp");
        if (bResp == null || bResp.length <= 0) {
            response.put("status", code);
            response.put("description", getErrorDescription(code));
        }
    }

    /** 解码请求的结果 */
    private static String decodeResponse(byte[] resp, String duid) throws Throwable {
        // Must use the same duid that encodeRequest used for the request this reply answers.
        byte[] key = Data.rawMD5(duid);
        byte[] rs = Data.AES128Decode(key, resp);
        String result = new String(rs, "utf-8");
        // Empty plaintext is treated as an error rather than as an empty JSON object.
        if (TextUtils.isEmpty(result)) {
            throw new Throwable("Response is empty");
        }
        return result;
    }

    /** 解析请求结果 */
    private static HashMap<String, Object> parseResponse(String response) throws Throwable {
        Hashon hashon = new Hashon();
        // A null or empty map from Hashon is treated the same as an empty reply.
        HashMap<String, Object> res = hashon.fromJson(response);
        if (res == null || res.size() <= 0) {
            throw new Throwable("Response is empty");
        }
        Object tmp = res.get("status");
        // A status that is absent or not an Integer, for example the string "200", makes the whole
        // raw reply text the error message.
        if (tmp == null || !(tmp instanceof Integer)) {
            throw new Throwable(response);
        }

        int status = (Integer) tmp;
        // Any other JSON status, e.g. 422, is an error: the map gains a description from resources
        // and is serialized back to JSON as the Throwable message, which is what
        // checkPhoneRegistered inspects.
        if (status != 200) {
            String description = getErrorDescription(status);
            res.put("description", description);
            throw new Throwable(hashon.fromHashMap(res));
        }

        return res;
    }

    /** 获取错误信息的描述 */
    private static String getErrorDescription(int status) {
        try {
            // The resource name is built from the code, e.g. 401 becomes srec_error_desc_401; when
            // no such resource exists the result is null, and callers store that null as the
            // description.
            String strRes = "srec_error_desc_" + status;
            int resId = ResHelper.getStringRes(MobSDK.getContext(),
                    strRes);
            if (resId > 0) {
                return MobSDK.getContext().getString(resId);
            }
        } catch (Throwable t) {
            // A failed lookup is logged and treated like a resource that does not exist.
            AppLogger.getInstance().warn(t);
        }
        return null;
    }


    /**
     * 将时间转换为多长时间前
     * @param time 毫秒的时间
     */
    public static String formatTimeAgo(long time) {
        // The code uses ints[1] as an index into the six resource names below and ints[0] as the
        // number shown in the text; an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        int[] ints = ResHelper.covertTimeInYears(time);
        String[] res = new String[]{
                "srec_less_than_1_minute", "srec_before_x_minutes", "srec_before_x_hour", "srec_before_x_days", "srec_before_x_monthes",
                "srec_before_x_years"
        };
        String str;
        // Index 0 has no number to show, so it uses a plain string resource; every other index
        // uses a plurals resource chosen by the count.
        if (ints[1] == 0) {
            int minRes = ResHelper.getStringRes(MobSDK.getContext(),
                    res[ints[1]]);
            str = MobSDK.getContext().getString(minRes);
        } else {
            int pluralsRes = ResHelper.getPluralsRes(MobSDK.getContext(),
                    res[ints[1]]);
            // Example: ints {3, 2} picks the plurals resource srec_before_x_hour with quantity 3
            // and formats 3 into the chosen text.
            str = String.format(MobSDK.getContext().getResources().getQuantityString(pluralsRes,
                    ints[0]), ints[0]);
        }
        return str;
    }

}
