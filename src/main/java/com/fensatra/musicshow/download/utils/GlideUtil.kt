/*
 * Builds Glide RequestOptions presets that center-crop, skip animations and load at high priority.
 * The first shows R.drawable.launch_background when a load fails. The second sets no error
 * drawable and caches both source and transformed data on disk.
 */
package com.fensatra.musicshow.download.utils

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.fensatra.musicshow.R

class GlideUtil {
    companion object{

        fun generateRequestOptions(): RequestOptions {
            return RequestOptions()
                .centerCrop()
                .error(R.drawable.launch_background)
                .dontAnimate()
                .priority(Priority.HIGH)
        }

        fun generateRequestOptionsNoError(): RequestOptions {
            return RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .priority(Priority.HIGH)
        }

    }
}
