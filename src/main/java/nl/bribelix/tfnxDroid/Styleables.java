package nl.bribelix.tfnxDroid;

/**
 * Hand-made styleable arrays, read with obtainStyledAttributes.
 */
public final class Styleables {

	public static final class Attrs {
		/** Index 0: the gallery item background of the theme. */
		public static final int[] Gallery1 = { android.R.attr.galleryItemBackground };
		/** Index 0: the sort type (GPSSortImage.SortType ordinal) of a GPSSortImage. */
		public static final int[] GPSSortImage = { R.attr.sortType };
	}

	/**
	 * The cache type icons, one field per lower-case type letter, looked up by name through
	 * reflection (ContentCache.getDrawableId).
	 */
	public static final class DrawableIds {
		public static final int a = R.drawable.a;
		public static final int b = R.drawable.b;
		public static final int c = R.drawable.c;
		public static final int e = R.drawable.e;
		public static final int g = R.drawable.g;
		public static final int i = R.drawable.i;
		public static final int j = R.drawable.j;
		public static final int m = R.drawable.m;
		public static final int r = R.drawable.r;
		public static final int t = R.drawable.t;
		public static final int u = R.drawable.u;
		public static final int v = R.drawable.v;
		public static final int w = R.drawable.w;
		public static final int y = R.drawable.y;
		public static final int z = R.drawable.z;
	}
}
