/*
 * Carries selection values (type, name, id, start and end timestamps and an integer of states)
 * alongside a wrapped TaskConfigImpl. Every TaskConfig member of this object is forwarded to that
 * wrapped config. The getters only return the stored values; nothing here checks them or matches
 * them against other tasks.
 */
package com.tm.task.config

class DeleteTaskConfig(
        private val typeToDelete: String,
        private val nameToDelete: String,
        private val idToDelete: String,
        private val startTs: Long,
        private val endTs: Long,
        private val states: Int,
        private val config: TaskConfigImpl
): TaskConfig by config {

    fun getTypeToDelete(): String = typeToDelete
    fun getNameToDelete(): String = nameToDelete
    fun getIdToDelete(): String = idToDelete
    fun getStartTsToDelete(): Long = startTs
    fun getEndTsToDelete(): Long = endTs
    /**
     * states is a plain Int returned unchanged, with no bit or range check made here.
     */
    fun getStatesToDelete(): Int = states

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeleteTaskConfig) return false

        if (typeToDelete != other.typeToDelete) return false
        if (nameToDelete != other.nameToDelete) return false
        if (idToDelete != other.idToDelete) return false
        if (startTs != other.startTs) return false
        if (endTs != other.endTs) return false
        if (states != other.states) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        var result = typeToDelete.hashCode()
        result = 31 * result + nameToDelete.hashCode()
        result = 31 * result + idToDelete.hashCode()
        result = 31 * result + startTs.hashCode()
        result = 31 * result + endTs.hashCode()
        // states is already an Int, so it is added directly instead of through hashCode().
        result = 31 * result + states
        result = 31 * result + config.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeleteTaskConfig(typeToDelete=$typeToDelete, " +
                "nameToDelete=$nameToDelete, " +
                "idToDelete=$idToDelete, " +
                "startTsToDelete=$startTs, " +
                "endTsToDelete=$endTs, " +
                "statesToDelete=$states, " +
                "config=$config)"
    }
}
