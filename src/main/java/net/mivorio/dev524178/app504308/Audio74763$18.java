/*
 * Shows the track info dialog for one AudioItem without any looked-up details: title and
 * description come from the item, and every other field is emptied before dialog 3 is replaced by
 * dialog 2.
 */
package net.mivorio.dev524178.app504308;

final class Audio74763$18
	implements Runnable
{

	Audio74763$18(Audio74763 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	final Audio74763 owner; 
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.stopRefreshAnimation();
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
