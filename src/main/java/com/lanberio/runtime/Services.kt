package com.lanberio.runtime

import com.telvedor.runtime.NIJobService
import com.telvedor.runtime.NIService

/**
 * The SDK's Android components that the host app declares in its manifest.
 */
object Services {
    val service: Class<NIService> = NIService::class.java
    val jobService: Class<NIJobService> = NIJobService::class.java
}
