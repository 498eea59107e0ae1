/*
 * Each instance holds one Audio284590 and the AudioItem it was created for, so onResult can pass
 * both to showTrackInfoDialog; onError changes nothing except lastBadUrl.
 */
package com.obbetro.cak.nun;

/**
 * Callback for a live stream info lookup on one item. A result fills in that item, and some errors
 * keep the stream's url.
 */
final class Audio284590_TrackInfoLoadCallback implements LiveStreamInfoTask.ResultCallback {
    private final Audio284590 activity;
    private final AudioItem item;
    
    Audio284590_TrackInfoLoadCallback(Audio284590 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadUrl; every other error code is ignored.
        switch(code) {
            case -3:
            case -1: {
                activity.lastBadUrl = url;
            }
        }
    }
    
    @Override
    public final void onResult(StreamInfo info) {
        // The item is passed along because StreamInfo carries only stream status, not the item's
        // title or description.
        activity.showTrackInfoDialog(item, info);
    }
}
