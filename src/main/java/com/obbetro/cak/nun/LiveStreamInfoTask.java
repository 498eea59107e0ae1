/*
 * Fetches and parses a SHUFFLE-free SHOUTcast status page on the AsyncTask background thread.
 * doInBackground derives the status url, reads the page and parses it, leaving the url and an
 * error code in fields that onPostExecute reads on the main thread to choose between onResult and
 * onError.
 */
package com.obbetro.cak.nun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 
 * Reads a live stream's status from the SHOUTcast status page "7.html" at the stream url's host
 * and port. The page body is one comma-separated line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
 * e.g. "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".
 * Run with the stream url. Errors report that url with a code:
 * -1 the page is not a status line, -2 the server could not be reached, -3 an HTTP error status,
 * and then a null result, so every lookup that is not cancelled ends through onResult.
 * 
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	
	public interface ResultCallback {
		void onResult(StreamInfo info);
		void onError(String url, int code);
	}
	
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private final ResultCallback callback;
	
	/**
	 * Written in doInBackground and read in onPostExecute; a task instance runs only one lookup.
	 */
	private String url;
	/**
	 * Stays 0 on success; each failure path sets it before returning null.
	 */
	private int errorCode;
	
	public LiveStreamInfoTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		
		url = params[0];
		
		String page;
		
		try {
			URL streamUrl = new URL(url);
			int port = (streamUrl.getPort() != -1) ? streamUrl.getPort() : streamUrl.getDefaultPort();
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
			
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			
			try {
				// SHOUTcast servers send the audio stream instead of the page to clients that
				// do not name a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				
				// Any status other than 200 ends with code -3 before any page is read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = -3;
					return null;
				}
				
				page = readPage(connection.getInputStream());
				
			} finally {
				connection.disconnect();
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
			// Also covers a malformed stream url, since MalformedURLException is an IOException.
			errorCode = -2;
			return null;
		}
		
		StreamInfo info = parse(page);
		
		if (info == null) {
			errorCode = -1;
		}
		
		return info;
	}
	
	@Override
	protected void onPostExecute(StreamInfo result) {
		
		if (result != null) {
			callback.onResult(result);
		} else {
			callback.onError(url, errorCode);
			// onResult(null) follows onError so a caller that only waits for onResult still sees
			// every failed lookup finish.
			callback.onResult(null);
		}
	}
	
	private static String readPage(InputStream in) throws IOException {
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
			// The whole body is buffered before decoding, so a multi-byte UTF-8 character split
			// across two reads still decodes correctly.
			return out.toString("UTF-8");
			
		} finally {
			in.close();
		}
	}
	
	/**
	 * Returns null when the page has no body holding six numbers and a title.
	 */
	private static StreamInfo parse(String page) {
		
		// The lazy, DOTALL pattern takes the text of the first body element even when it spans
		// several lines.
		Matcher body = BODY.matcher(page);
		
		if (!body.find()) {
			return null;
		}
		
		// The title may itself hold commas, so it is the whole rest after the sixth comma.
		String[] fields = body.group(1).split(",", 7);
		
		// E.g. "12,1,40,100,9,128" splits into six fields and gives null, while a title with
		// commas still yields exactly seven.
		if (fields.length != 7) {
			return null;
		}
		
		try {
			// The six numbers are trimmed, but the title is kept as sent, leading spaces included.
			return new StreamInfo(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6]);
			
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
