package com.obbetro.cak.nun;

/*
 * 
 * A live stream server's status line (SHOUTcast 7.html): listener counts, status, bitrate and the
 * current song title. empty() is the one shared instance that stands for "no stream info"; the
 * screens compare with it by identity.
 * 
 */
public class StreamInfo {
	
	/**
	 * All zeros and an empty title. Because callers compare by identity, a parsed line with the
	 * same values is not treated as empty.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
	
	public final int currentListeners;
	public final int status;				// non-zero while a source is connected
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;				// kbit/s
	
	/**
	 * Kept private and read through getSongTitle; the other fields are public and final.
	 */
	private final String songTitle;		// the song title the server reports
	
	/**
	 * Package-private, so only classes in this package build instances.
	 */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}
	
	public static StreamInfo empty() {
		return EMPTY;
	}
	
	public String getSongTitle() {
		return songTitle;
	}
}
