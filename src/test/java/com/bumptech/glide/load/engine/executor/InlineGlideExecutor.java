package com.bumptech.glide.load.engine.executor;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Test helper in Glide's package, for GlideExecutor's package-private constructor: Glide decodes
 * on the calling thread, so a load has posted its result once the call returns.
 */
public final class InlineGlideExecutor {

    public static void install(Context context) {
        GlideExecutor inline = new GlideExecutor(MoreExecutors.newDirectExecutorService());
        Glide.init(context, new GlideBuilder()
                .setSourceExecutor(inline).setDiskCacheExecutor(inline).setAnimationExecutor(inline));
    }
}
