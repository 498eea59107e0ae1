package com.obbetro.cak.nun;

/**
 * Callback for a live stream info lookup on one item. A result fills in that item, and some errors
 * keep the returned HTML.
 */
final class Audio284590$16 implements LiveStreamInfoTask.ResultCallback {
    final /* synthetic */ Audio284590 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio284590$16(Audio284590 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; every other error code is ignored.
        switch(code) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
    
    @Override
    public final void onResult(StreamInfo info) {
        this.this$0.showTrackInfoDialog(this.val$item, info);
    }
}
