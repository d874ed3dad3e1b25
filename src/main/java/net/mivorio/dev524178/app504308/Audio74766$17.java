/*
 * Receives a track-info lookup result, resets the activity's info fields and fills them from the
 * item and the result, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev524178.app504308;

final class Audio74766$17
implements TrackInfoCallback
{

    final Audio74766 audio;
    final AudioItem item;

    Audio74766$17(Audio74766 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        // The views are refreshed before dialog 2 is shown, so it opens with the new values.
        audio.updateTrackInfoViews();
        audio.trackInfoChanged = true;
        audio.hideRefreshProgress();
        audio.showDialog(2);
    }
}
