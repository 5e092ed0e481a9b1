package com.norlenix.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norlenix.android.util.FaviconCache

/** Loads the favicon for host (cache or network) into favicon; a null host or a miss sets null. */
internal suspend fun loadFavicon(host: String?, ctx: Context, favicon: MutableState<Bitmap?>) {
    favicon.value = FaviconCache.load(ctx, host)
}
