/*
 * A string preference delegate that stores values Base64-encoded and decodes them on read, putting
 * Base64Codec between the property and PrefDelegate's plain storage.
 */
package com.tm.prefs

import kotlin.reflect.KProperty

class EncodedStringPref(
    name: String,
    default: String
) : PrefDelegate<String>(name, default) {

    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return decodeValue(thisRef, property)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        setEncodedValue(thisRef, property, value)
    }
    
    /**
     * When the key is missing, the default is also run through decode. A stored value that fails
     * to decode comes back unchanged after an error report.
     */
    internal fun decodeValue(thisRef: Any?, property: KProperty<*>): String {
        return Base64Codec.decode(
            super.getValue(thisRef, property)
        )
    }
    
    internal fun setEncodedValue(thisRef: Any?, property: KProperty<*>, value: String) {
        super.setValue(thisRef, property, Base64Codec.encode(value))
    }
    
}
