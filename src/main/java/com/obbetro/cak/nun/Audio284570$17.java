package com.obbetro.cak.nun;

final class Audio284570$17 implements TrackInfoCallback {
    final /* synthetic */ Audio284570 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio284570$17(Audio284570 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
    
    /**
     * Closes dialog 3 and opens dialog 2. A null trackInfo still opens it, with artist, album and
     * year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        // Title and description always come from the item, never from trackInfo.
        this$0.infoTitle = val$item.title;
        if(trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Shoutcast text is cleared even when trackInfo is present.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateNoTrackInfoVisibility();
        this.this$0.showDialog(2);
    }
}
