package com.mivorio.dev288282.app335976;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Decode bitmaps as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
