package cn.milalia.uploader.biz;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.biz.AppLogger;

import com.mob.MobSDK;

/** The answer of an API call (arg1 1 a result, 0 a Throwable), closing the dialog shown while it ran. */
public abstract class DialogCallback implements Handler.Callback {
	private Dialog dialog;

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.arg1 == 1 || msg.arg1 == 0) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (msg.arg1 == 1) {
				onResult(msg.obj);
			} else {
				Throwable t = (Throwable) msg.obj;
				AppLogger.getInstance().warn(t);
				Toast.makeText(MobSDK.getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	public abstract void onResult(Object result);
}
