package com.obbetro.cak.nun;

import android.widget.Toast;

final class Audio284570$19 implements Runnable {
    final /* synthetic */ Audio284570 this$0;
    
    Audio284570$19(Audio284570 audio) {
        this.this$0 = audio;
    }
    
    /**
     * Closes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
