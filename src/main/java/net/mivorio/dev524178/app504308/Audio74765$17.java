package net.mivorio.dev524178.app504308;

final class Audio74765$17
        implements TrackInfoCallback
{
    final Audio74765 owner;
    final AudioItem item;

    Audio74765$17(Audio74765 obj, AudioItem  obj1)
    {
        owner = obj;
        item = obj1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes the dialog with id 3 before showing track info in dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Missing track info gives blank fields, so the dialog never shows values left from an
            // earlier track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared; this path has no stream data for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideRefreshButton();
        owner.showDialog(2);
    }
}
