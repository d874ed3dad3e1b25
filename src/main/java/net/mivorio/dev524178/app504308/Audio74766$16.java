package net.mivorio.dev524178.app504308;

final class Audio74766$16
implements StreamInfoTask.LoadListener
{

    final Audio74766 audio;
    final AudioItem item;

    Audio74766$16(Audio74766 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioInfoResult audioinforesult)
    {
        // Hands the loaded stream info back to the activity for this item.
        audio.showTrackInfo(item, audioinforesult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the failed address as the stream error; other codes are ignored.
        if (i == -3 || i == -1)
        {
            audio.streamError = s;
        }
    }
}
