package net.mivorio.dev524178.app504308;

final class Audio74766$17
implements TrackInfoCallback
{

    final Audio74766 audio;
    final AudioItem item;

    Audio74766$17(Audio74766 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Takes down dialog 3 before showing dialog 2 with the track details.
        audio.removeDialog(3);
        Audio74766.access$5400(audio);
        audio.infoTitle = item.title;
        // Null track info leaves artist, album and genre empty instead of keeping values from an
        // earlier track.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio74766.access$5100(audio);
        // Set before the final helper call and before dialog 2 is shown.
        audio.trackInfoChanged = true;
        Audio74766.access$5600(audio);
        audio.showDialog(2);
    }
}
