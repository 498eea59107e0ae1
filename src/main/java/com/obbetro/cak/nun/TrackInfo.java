/*
 * A mutable holder that TrackInfoTask.readTags fills field by field; year keeps the tag's raw
 * string.
 */
package com.obbetro.cak.nun;

/**
 * Tags read from a track file. A tag the file does not have stays null.
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;
}
