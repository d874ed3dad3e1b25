package net.mivorio.dev524178.app504308;

import android.widget.Toast;

final class Audio74765$19
        implements Runnable
{
    final Audio74765 owner;

    Audio74765$19(Audio74765 obj)
    {
        owner = obj;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
