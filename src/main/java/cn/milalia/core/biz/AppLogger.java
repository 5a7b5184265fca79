package cn.milalia.core.biz;

import android.util.Log;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.uploader.biz.upload.VideoUploadApi;

/** 日志: debug output only while either API is in debug mode, warnings always */
public class AppLogger {
	private static final String TAG = "MilaLia";
	private static AppLogger instance;

	public static synchronized AppLogger getInstance() {
		if (instance == null) {
			instance = new AppLogger();
		}
		return instance;
	}

	/** A String or a Throwable, logged while debug mode is on. */
	public void d(Object msg) {
		if (MilaLiaApi.isDebugMode() || VideoUploadApi.isDebugMode()) {
			Log.d(TAG, msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg));
		}
	}

	public void warn(Throwable t) {
		Log.w(TAG, t);
	}
}
