package com.lanberio.runtime

import android.content.Context
import com.lanberio.runtime.provider.Marker

/**
 * The telephony marker the builder creates; [Marker] has no members.
 */
class MarkerImpl(@Suppress("UNUSED_PARAMETER") context: Context) : Marker
