package io.bravovia.models

/**
 * The free-form settings of a network, as the config names them.
 */
class Extras : HashMap<String, Any>() {
    fun getString(key: String): String? = get(key) as? String
}
