package com.ixlerel.dev422322.app734758;

import com.bumptech.glide.GlideBuilder;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as 32-bit ARGB instead of Glide's lower-quality default format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
    
}
