/*
 * Attribute id arrays for obtainStyledAttributes, one per custom view; each entry's position is
 * the index used to read that attribute, so the order must not change.
 */
package com.telvarix.vsetv.android;

public final class StyleableIds {

	/**
	 * Entries are kept in ascending order, as obtainStyledAttributes expects for its attribute
	 * arrays.
	 */
	public static final int[] circlePageIndicatorAttrs = {
		0x7f010009,
		0x7f01000a,
		0x7f01000b,
		0x7f01000c,
		0x7f01000d,
		0x7f01000e,
		0x7f01000f
	};

	public static final int[] viewPagerAttrs = {
		0x7f010010,
		0x7f010011,
		0x7f010012,
		0x7f010013,
		0x7f010014,
		0x7f010015,
		0x7f010016,
		0x7f010017,
		0x7f010018,
		0x7f010019,
		0x7f01001a,
		0x7f01001b,
		0x7f01001c
	};

	public static final int[] titleStripAttrs = {
		0x7f010000,
		0x7f010001,
		0x7f010002,
		0x7f010003,
		0x7f010004
	};
	
	public static final int[] iconAttrs = {
		0x7f010005,
		0x7f010006,
		0x7f010007,
		0x7f010008
	};
}
