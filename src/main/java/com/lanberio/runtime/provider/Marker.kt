package com.lanberio.runtime.provider

/**
 * Marker interface without members.
 */
interface Marker
