/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ide.highlighter

import com.intellij.openapi.fileTypes.FileType

class JavaFileType private constructor() : FileType("java") {
    companion object {
        @JvmField val INSTANCE = JavaFileType()
    }
}
