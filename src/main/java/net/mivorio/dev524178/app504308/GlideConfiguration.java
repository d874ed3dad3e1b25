package net.mivorio.dev524178.app504308;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks Glide to decode images as ARGB_8888 by default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
