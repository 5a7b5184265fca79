package cn.milalia.core.biz;

import android.content.Context;

import cn.milalia.core.gui.BaseActivity;
import cn.milalia.core.gui.UserPage;

/** Opens the SDK's pages. */
public class Controller {
	private static Controller instance;

	public static synchronized Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	/** The page of a user: the profile and that user's videos. */
	public void showUserPage(Context context, BaseActivity opener, String userId) {
		UserPage page = new UserPage();
		page.setUserId(userId);
		page.show(opener == null ? context : opener.getContext(), null);
	}
}
