package net.mivorio.dev524178.app504308;

final class Audio74766$16
implements StreamInfoTask.LoadListener
{

    final Audio74766 audio;
    final AudioItem item;

    Audio74766$16(Audio74766 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioInfoResult result)
    {
        // Hands the loaded stream info back to the activity for this item.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String address, int code)
    {
        // Only these codes store the failed address as the stream error; other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_ANSWER)
        {
            audio.streamError = address;
        }
    }
}
