package net.mivorio.dev524178.app504308;

import android.widget.Toast;

final class Audio74766$19
implements Runnable
{

    final Audio74766 audio;

    Audio74766$19(Audio74766 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
