/*
 * Receives the result of a StreamInfoTask for one AudioItem: a loaded result opens the owner's
 * track info dialog, while an error only records the address, and only for two codes.
 */
package net.mivorio.dev524178.app504308;

final class Audio74763$16
	implements StreamInfoTask.LoadListener
{

	Audio74763$16(Audio74763 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	final Audio74763 owner; 
	final AudioItem item;

	@Override
	public final void onError(String address, int code)
	{
		// For these result codes the failed address is kept in lastBadHtml.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_ANSWER)
			owner.lastBadHtml = address;
	}

	@Override
	public final void onLoaded(AudioInfoResult result)
	{
		owner.showTrackInfoDialog(item, result);
	}
}
