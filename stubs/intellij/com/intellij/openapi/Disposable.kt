/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi

/** Something that the host releases with its parent, see Disposer. */
fun interface Disposable {
    fun dispose()
}
