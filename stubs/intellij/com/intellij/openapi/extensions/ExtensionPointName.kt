/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap

/** An extension point, by its qualified name; plugin.xml's extensions fill it. */
class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = (EXTENSIONS[name] ?: emptyList<Any>()) as List<T>

    companion object {
        /** Extension point name -> its extensions, as the host registered them. */
        @JvmField val EXTENSIONS = ConcurrentHashMap<String, List<Any>>()
    }
}
