/*
 * Exposes three stored settings as PrefDelegate-backed properties: an auto-test config string, a
 * sequence-active flag and a read-only opt-in flag whose Java getter is hasAutoTestOptIn. The
 * delegates are built when the object first loads, so PrefsProvider must already be initialized by
 * then.
 */
package com.tm.prefs

object AutoTestPrefs {
    
    private const val KEY_AUTOTEST_CFG = "KEY_AUTOTEST_CFG"
    private const val KEY_AUTOTEST_SEQUENCE_ACTIVE = "KEY_AUTOTEST_SEQUENCE_ACTIVE"
    private const val KEY_AUTOTEST_OPT_IN = "KEY_AUTOTEST_OPT_IN"
    
    private val autoTestConfigPref = PrefDelegate<String>(KEY_AUTOTEST_CFG, "")
    var autoTestConfig by autoTestConfigPref
    
    private val autoTestSequenceActivePref = PrefDelegate<Boolean>(KEY_AUTOTEST_SEQUENCE_ACTIVE, false)
    var isAutoTestSequenceActive by autoTestSequenceActivePref
    
    private val autoTestOptInPref = PrefDelegate<Boolean>(KEY_AUTOTEST_OPT_IN, false)
    @get:JvmName("hasAutoTestOptIn")
    val autoTestOptIn by autoTestOptInPref
    
}
