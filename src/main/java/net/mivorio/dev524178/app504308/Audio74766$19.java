/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package net.mivorio.dev524178.app504308;

import android.widget.Toast;

final class Audio74766$19
implements Runnable
{

    final Audio74766 audio;

    Audio74766$19(Audio74766 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
