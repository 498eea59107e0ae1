/*
 * Value object for one playlist track, passed between screens and services as a Parcelable. Its
 * source decides how it is handled: ASSET items are opened from assets, REMOTE_FILE items may be
 * cached, and REMOTE_FILE and LIVE_STREAM items show their url. Track identity comes from
 * sameTrack (url, title and source), not from equals, which is not overridden.
 */
package com.obbetro.cak.nun;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable and must not also be Serializable, or
 * intent.putExtra(key, item) becomes ambiguous.
 */
public class AudioItem implements Parcelable {

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** An asset path under the playlist's folder, or an http(s) url. */
	public String url;
	public AudioSource source;

	/**
	 * artist, album and year start as null and are only set afterwards by the code that fills
	 * them.
	 */
	AudioItem(String url, String title, String description, AudioSource source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * An item that is the same track as no other item, for comparisons where there is no item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	/** Only remote files are downloaded into the cache. */
	public boolean isCacheable() {
		return source == AudioSource.REMOTE_FILE;
	}

	/** The url of a remote file or live stream is a link worth sharing; an asset path is not. */
	public boolean showsUrl() {
		return source == AudioSource.REMOTE_FILE || source == AudioSource.LIVE_STREAM;
	}

	/**
	 * Two items are the same track when both exist and have the same url, title and source. An
	 * item without a url (such as empty()) is the same track as nothing.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// Example: two items with url "a", null titles and the same source are the same track. If
		// the first url is null the answer is false, so empty() matches nothing, not even itself.
		// description, artist, album and year are ignored.
		return a != null && b != null && a.url != null && a.url.equals(b.url)
				&& (a.title == null ? b.title == null : a.title.equals(b.title))
				&& a.source == b.source;
	}

	public boolean isSameTrack(AudioItem other) {
		return sameTrack(this, other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// source is written by name and may be null. createFromParcel reads the fields in exactly
		// this order and turns the name back with valueOf, so the name must match a current
		// AudioSource constant.
		out.writeString(source != null ? source.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String source = in.readString();
			AudioItem item = new AudioItem(url, title, description,
					source != null ? AudioSource.valueOf(source) : null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
