/*
 * Reads the stored player type from the default shared preferences and falls back to STREAM when
 * none is stored.
 */
package com.obbetro.cak.nun;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

	public static final String PLAYER_TYPE_KEY = "com.obbetro.cak.nun.PLAYER_TYPE";

	/**
	 * The stored player type name, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant, so this key must only hold a PlayerType name().
		return PlayerType.valueOf(settings.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
