/*
 * Receives the result of a stream info load for one AudioItem on behalf of its Audio74765 owner.
 * Success passes the result and that item to showTrackInfo; a bad-HTML or no-answer error records
 * the failing address in lastBadHtml.
 */
package net.mivorio.dev524178.app504308;

final class Audio74765$16
        implements StreamInfoTask.LoadListener
{
    final Audio74765 owner;
    final AudioItem item;

    Audio74765$16(Audio74765 owner, AudioItem  item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String address, int code)
    {
        // Only these codes keep the address in lastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_ANSWER)
            owner.lastBadHtml = address;
    }

    @Override
    public final void onLoaded(AudioInfoResult result)
    {
        owner.showTrackInfo(item, result);
    }
}
