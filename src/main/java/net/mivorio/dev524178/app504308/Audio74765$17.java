/*
 * Fills the owner's track info fields from the AudioItem and the looked-up TrackInfo, then
 * replaces dialog 3 with dialog 2. A null TrackInfo leaves artist, album and year empty.
 */
package net.mivorio.dev524178.app504308;

final class Audio74765$17
        implements TrackInfoCallback
{
    final Audio74765 owner;
    final AudioItem item;

    Audio74765$17(Audio74765 owner, AudioItem  item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item; only artist, album and year depend on
        // the lookup.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The fields and views are set before showDialog(2), so the dialog opens already showing
        // the new values.
        owner.hideRefreshButton();
        owner.showDialog(2);
    }
}
