/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.fileChooser

class FileChooserDescriptor {
    var title: String? = null
        private set

    fun withTitle(t: String) = apply { title = t }
}

object FileChooserDescriptorFactory {
    @JvmStatic fun createSingleFileNoJarsDescriptor() = FileChooserDescriptor()
}
