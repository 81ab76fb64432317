/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.vfs.newvfs.events

/** A file or folder that was created, changed or deleted. */
open class VFileEvent(val path: String)
