/*
 * Static helpers that read resource ids and colours from themes. resolveThemeId finds a style id
 * in the context's theme, themeFor builds a standalone theme from that style, and baseColor or
 * resolveColorIn read text colours from it. Every colour lookup goes through colorOf, which reads
 * one attribute into a TypedArray and always recycles it.
 */
package com.obbetro.cak.nun;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and themes looked up through theme attributes.
 */
public class ThemeAttrs {

	/**
	 * The resource id that the attribute holds in the context's theme, such as the style that
	 * R.attr.toolbar_theme names; 0 when the theme does not set the attribute.
	 */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final resource. The call returns false when
		// the theme does not set the attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * A theme made of the given style alone.
	 */
	public static Resources.Theme themeFor(Context context, int themeId) {
		// newTheme starts empty, so only the style and its parents give the theme its attributes.
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style replace values already in the theme.
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, the colour of what shows on a surface of that theme; 0
	 * when the theme has none.
	 */
	public static int baseColor(Resources.Theme theme) {
		return colorOf(theme, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, or fallback when the theme has none.
	 */
	public static int resolveColorIn(Resources.Theme theme, int fallback) {
		return colorOf(theme, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour that the attribute holds in the context's theme; 0 when it holds none.
	 */
	public static int resolveColor(Context context, int attr) {
		return colorOf(context.getTheme(), attr, 0);
	}

	/**
	 * A colour attribute may hold a colour or a colour state list; a state list gives its default
	 * colour.
	 */
	private static int colorOf(Resources.Theme theme, int attr, int fallback) {
		// A one-element attribute array, so the colour is read at index 0.
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycled in finally so the TypedArray goes back even when getColor throws.
			values.recycle();
		}
	}
}
