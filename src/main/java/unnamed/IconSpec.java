package unnamed;

import android.graphics.Bitmap;

/**
 * A shortcut icon: type 1 bitmap (obj), 2 resource int1 of context obj, 3 data obj from int1 with
 * length int2, 4 content uri obj, 5 adaptive bitmap obj.
 */
public final class IconSpec {
	public int type;
	public int int1;
	public int int2;
	public Object obj;

	/**
	 * The part of an adaptive icon bitmap that shows: the middle 72 of its 108 units.
	 */
	public static Bitmap toLegacyBitmap(Bitmap adaptive) {
		int inset = adaptive.getWidth() / 6;
		return Bitmap.createBitmap(adaptive, inset, inset, adaptive.getWidth() - 2 * inset, adaptive.getHeight() - 2 * inset);
	}
}
