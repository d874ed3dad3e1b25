/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev524178.app504308;

import android.widget.Toast;

final class Audio74765$19
        implements Runnable
{
    final Audio74765 owner;

    Audio74765$19(Audio74765 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
