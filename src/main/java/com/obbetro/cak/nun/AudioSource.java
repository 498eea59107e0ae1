/*
 * Maps the track-type strings of a screen's arrays to the kinds of track the app plays. Playlist
 * building and M3U expansion look each entry up through forType, and an unknown string yields
 * null, so such an entry gets no source.
 */
package com.obbetro.cak.nun;

/**
 * Where a track comes from. Each constant carries the track-type string that a screen's
 * AudioNNNNNN_track_types array uses for it (see res/values/arrays.xml).
 */
public enum AudioSource {
	/** A file in the app's assets, opened under the playlist's folder. */
	ASSET("asset"),
	/** A file at an http(s) url; it can be cached. */
	REMOTE_FILE("remote"),
	/** A live stream at an http(s) url; it has no end and is never cached. */
	LIVE_STREAM("live"),
	/** A playlist file in M3U form (an asset or an http(s) url) that expansion replaces by its tracks. */
	PLAYLIST("playlist");

	/**
	 * Matched exactly and case-sensitively by forType, so "Live" matches no constant.
	 */
	final String type;

	AudioSource(String type) {
		this.type = type;
	}

	public boolean isLive() {
		return this == LIVE_STREAM;
	}

	/**
	 * The source for a track-type string, or null when no source uses that string.
	 */
	static AudioSource forType(String type) {
		// A linear scan over the four constants; a null type matches none because equals(null) is
		// false, so forType(null) also returns null.
		for (AudioSource source : values()) {
			if (source.type.equals(type)) {
				return source;
			}
		}
		return null;
	}
}
