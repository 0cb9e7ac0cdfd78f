package com.dalravik.djmatamematameoffline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Requests full 32-bit ARGB_8888 decoding, trading memory for image quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
