/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.actionSystem.toolbarLayout

/** How a toolbar lays out its buttons; the host's toolbars always wrap. */
class ToolbarLayoutStrategy private constructor() {
    companion object {
        @JvmField val WRAP_STRATEGY = ToolbarLayoutStrategy()
    }
}
