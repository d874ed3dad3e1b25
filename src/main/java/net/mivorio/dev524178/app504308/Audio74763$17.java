/*
 * Fills the owner's track info fields from one AudioItem and an optional TrackInfo, then replaces
 * dialog 3 with dialog 2. A null info leaves artist, album and year empty, and the shoutcast field
 * is always cleared.
 */
package net.mivorio.dev524178.app504308;

final class Audio74763$17
	implements TrackInfoCallback
{

	Audio74763$17(Audio74763 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	final Audio74763 owner; 
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
