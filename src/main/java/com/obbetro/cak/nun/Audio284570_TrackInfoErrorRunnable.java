/*
 * Ends a track info lookup on Audio284570 that failed. removeDialog discards the wait dialog, so
 * the next show builds it anew, and the toast tells the user. This is UI work, so it has to run on
 * the main thread.
 */
package com.obbetro.cak.nun;

import android.widget.Toast;

final class Audio284570_TrackInfoErrorRunnable implements Runnable {
    private final Audio284570 activity;
    
    Audio284570_TrackInfoErrorRunnable(Audio284570 audio) {
        activity = audio;
    }
    
    /**
     * Closes the wait dialog and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio284570.WAIT_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
