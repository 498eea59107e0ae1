package com.obbetro.cak.nun;

final class Audio284570$18 implements Runnable {
    final /* synthetic */ Audio284570 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio284570$18(Audio284570 audio, AudioItem item) {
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
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
