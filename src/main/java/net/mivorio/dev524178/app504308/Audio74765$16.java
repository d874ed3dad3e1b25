package net.mivorio.dev524178.app504308;

final class Audio74765$16
        implements StreamInfoTask.LoadListener
{
    final Audio74765 owner;
    final AudioItem item;

    Audio74765$16(Audio74765 obj, AudioItem  obj1)
    {
        owner = obj;
        item = obj1;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(AudioInfoResult audioinforesult)
    {
        owner.showTrackInfo(item, audioinforesult);
    }
}
