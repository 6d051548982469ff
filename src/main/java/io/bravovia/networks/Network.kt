/*
 * Lists the supported networks, each pairing a lookup id with a fully qualified adapter class
 * name.
 */
package io.bravovia.networks

enum class Network(val id: String, val className: String) {
    BEINTOO("nucleon", "io.bravovia.adapters.NucleonAdapter"),
    OBRAZO("obrazo", "io.bravovia.adapters.ObraZoAdapter"),
    METRICELL("metricell", "io.bravovia.adapters.MetricellAdapter"),
    NETPERFORM("netperform", "io.bravovia.adapters.NetPerformAdapter"),
    TERAGENCE("teragence", "io.bravovia.adapters.TeragenceAdapter"),
    TUTELA("tutela", "io.bravovia.adapters.TutelaAdapter"),
    UMLAUT("umlaut", "io.bravovia.adapters.UmlautAdapter"),

    ;

    companion object {
        /**
         * Lets Java call get as a static method; it only delegates to findById.
         */
        @JvmStatic
        fun get(id: String) = findById(id)

        /**
         * Linear scan over all constants. Returns null for an unknown id, and the first match wins
         * if ids ever repeat.
         */
        fun findById(id: String) = values().find { it.id == id }
    }
}
