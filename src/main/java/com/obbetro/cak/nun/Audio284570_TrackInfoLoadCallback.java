/*
 * Each instance is tied to one Audio284570 and the AudioItem it was made for, so the task needs no
 * state of its own to know which row it reports on. onResult passes both to showTrackInfo, and
 * onError changes nothing except lastBadUrl.
 */
package com.obbetro.cak.nun;

/**
 * Callback for a live stream info lookup on one item. A result is shown in the track info dialog,
 * and some errors remember the stream's url.
 */
final class Audio284570_TrackInfoLoadCallback implements LiveStreamInfoTask.ResultCallback {
    private final Audio284570 activity;
    private final AudioItem item;
    
    Audio284570_TrackInfoLoadCallback(Audio284570 audio, AudioItem audioItem) {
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
        // The item travels with the result because a StreamInfo carries only stream status, not
        // the item's title or description.
        activity.showTrackInfo(item, info);
    }
}
