package com.elnobex.stonebwoy.songs;

/**
 * The styleable attribute arrays that custom views read, as aapt generates them in R.
 */
final class ViewAttributes {
	static final class Styleable {
		/** Indices: 0 adjust (flags: 1 width, 2 height), 1 heightRatio, 2 parentViewId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
