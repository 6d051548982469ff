package com.tm.monitoring

/** Change hook receiving an old and a new value. */
fun interface ChangeListener {
    /**
     * Declared as a fun interface so a lambda can be passed where a listener is expected.
     */
    fun onChanged(oldValue: Int, newValue: Int)
}
