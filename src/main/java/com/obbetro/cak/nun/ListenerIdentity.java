/*
 * Looks up the app's display name in two steps, the resource id from ApplicationInfo and then its
 * text from the current resources, so the name follows the device's locale.
 */
package com.obbetro.cak.nun;

import android.content.Context;

/**
 * Names the one who shares "listening to ...": the app, by its label.
 */
public class ListenerIdentity {

	/**
	 * The string resource of the app's label, as the manifest gives it.
	 */
	public static int resolveAppLabel(Context context) {
		// labelRes is 0 when the manifest gives the label as plain text rather than as a resource.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The text of a label resource that resolveAppLabel gave.
	 */
	public static String resolveName(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
