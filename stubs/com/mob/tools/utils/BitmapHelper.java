/* Stand-in for the maker's com.mob.tools.utils.BitmapHelper (outside code, not fetched): the bitmap work the SDK's pages do. */
package com.mob.tools.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapHelper {

	/** The alpha of the first colour over the RGB of the second. */
	public static int mixAlpha(int alpha, int rgb) {
		return (alpha & 0xff000000) | (rgb & 0x00ffffff);
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** The bitmap drawn at width x height with its corners rounded: top-left, top-right, bottom-right, bottom-left. */
	public static Bitmap roundBitmap(Bitmap src, int width, int height, float leftTop, float rightTop,
			float rightBottom, float leftBottom) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), new float[] {leftTop, leftTop, rightTop, rightTop,
				rightBottom, rightBottom, leftBottom, leftBottom}, Path.Direction.CW);
		new Canvas(out).drawPath(path, paint);
		return out;
	}

	public static Bitmap scaleBitmapByHeight(Bitmap src, int height) {
		return Bitmap.createScaledBitmap(src, src.getWidth() * height / src.getHeight(), height, true);
	}
}
