/* Stand-in for the maker's com.mob.tools.utils.ResHelper (outside code, not fetched): resources by name, parsing, paths and times. */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class ResHelper {

	public static int parseInt(String value) {
		return Integer.parseInt(value);
	}

	public static long parseLong(String value) {
		return Long.parseLong(value);
	}

	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getBitmapRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getPluralsRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "plurals", context.getPackageName());
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The folder dir under the app's cache, made if missing. */
	public static String getCachePath(Context context, String dir) {
		File path = new File(context.getCacheDir(), dir);
		path.mkdirs();
		return path.getAbsolutePath();
	}

	/**
	 * How long ago the time (ms) was: {count, unit}, unit 0 under a minute, 1 minutes, 2 hours, 3 days,
	 * 4 months, 5 years.
	 */
	public static int[] covertTimeInYears(long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		long[] units = {1, 60, 60 * 24, 60 * 24 * 30, 60 * 24 * 365};
		int unit = 0;
		while (unit < units.length && minutes >= units[unit]) {
			unit++;
		}
		return new int[] {unit == 0 ? 0 : (int) (minutes / units[unit - 1]), unit};
	}
}
