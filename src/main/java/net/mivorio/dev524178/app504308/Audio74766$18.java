/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, genre and
 * comment after removing dialog 3.
 */
package net.mivorio.dev524178.app504308;

final class Audio74766$18
implements Runnable
{

    final Audio74766 audio;
    final AudioItem item;

    Audio74766$18(Audio74766 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideRefreshProgress();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoChanged = true;
        audio.showDialog(2);
    }
}
