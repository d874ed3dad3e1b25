/*
 * Its only state is the owning Audio74763, which serves both to remove the dialog and as the Toast
 * context.
 */
package net.mivorio.dev524178.app504308;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class Audio74763$19
	implements Runnable
{

	Audio74763$19(Audio74763 audio)
	{
		this.owner = audio;
	}

	final Audio74763 owner; 

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
