/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

/** Application-level properties, in memory for the host's session. */
class PropertiesComponent private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    fun setValue(key: String, value: Boolean) { values[key] = value.toString() }
    fun getBoolean(key: String) = values[key].toBoolean()

    companion object {
        private val instance = PropertiesComponent()

        @JvmStatic fun getInstance() = instance
    }
}
