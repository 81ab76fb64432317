/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.fileTypes

/** A kind of file, known by its extension. */
open class FileType(val defaultExtension: String)
