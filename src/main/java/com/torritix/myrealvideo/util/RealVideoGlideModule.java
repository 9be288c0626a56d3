/*
 * Subclasses Glide's AppGlideModule without overriding anything, so Glide keeps its defaults.
 */
package com.torritix.myrealvideo.util;

import com.bumptech.glide.module.AppGlideModule;

public final class RealVideoGlideModule extends AppGlideModule {
}
