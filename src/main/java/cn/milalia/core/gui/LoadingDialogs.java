/*
 * Small UI helpers: a progress dialog the user cannot cancel, and a dip-to-pixel conversion.
 */
package cn.milalia.core.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

/** 加载中的对话框 */
public class LoadingDialogs {

	public static Dialog createLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		return dialog;
	}

	public static int dipToPx(int dip) {
		// Adding 0.5 rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
