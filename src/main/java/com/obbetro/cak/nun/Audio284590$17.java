package com.obbetro.cak.nun;

final class Audio284590$17 implements TrackInfoCallback {
    final /* synthetic */ Audio284590 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio284590$17(Audio284590 audio, AudioItem audioItem) {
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
        this$0.trackInfoTitle = val$item.title;
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is cleared even when trackInfo is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateNoTrackInfoVisibility();
        this.this$0.showDialog(2);
    }
}
