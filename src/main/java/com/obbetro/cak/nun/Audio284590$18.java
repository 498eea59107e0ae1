package com.obbetro.cak.nun;

final class Audio284590$18 implements Runnable {
    final /* synthetic */ Audio284590 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio284590$18(Audio284590 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    /**
     * Shows the item's title and description with every other field blanked. Visibility is updated
     * before showingTrackInfo is set, unlike in the track info callback.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        this$0.updateNoTrackInfoVisibility();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
