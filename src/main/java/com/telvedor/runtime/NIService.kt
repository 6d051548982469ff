/*
 * Exposes CallLogEntry under this package name, adding no behaviour of its own.
 */
package com.telvedor.runtime

import com.sdk.core.runtime.CallLogEntry

class NIService : CallLogEntry()
