/*
 * Shows item-only track info: it closes dialog 3, fills the owner's fields with the item's title
 * and description, blanks artist, album, year and the Shoutcast field, and opens dialog 2.
 */
package net.mivorio.dev524178.app504308;

final class Audio74765$18
        implements Runnable
{
    final Audio74765 owner;
    final AudioItem item;

    Audio74765$18(Audio74765 owner, AudioItem  item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
