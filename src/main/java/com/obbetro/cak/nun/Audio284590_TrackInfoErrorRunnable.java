/*
 * Ends a track info lookup on Audio284590 that has no result. removeDialog(3) discards that dialog
 * so the next showDialog(3) rebuilds it, and the toast runs UI work, so this has to run on the
 * main thread.
 */
package com.obbetro.cak.nun;

import android.widget.Toast;

final class Audio284590_TrackInfoErrorRunnable implements Runnable {
    private final Audio284590 activity;
    
    Audio284590_TrackInfoErrorRunnable(Audio284590 audio) {
        activity = audio;
    }
    
    /**
     * Closes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
