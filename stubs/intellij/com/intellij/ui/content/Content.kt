/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent, val displayName: String?)

/** The contents of a tool window, shown in its body one at a time. */
class ContentManager(private val body: JPanel) {
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents += content
        body.removeAll()
        body.add(content.component)
        body.revalidate()
    }
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic fun getInstance() = instance
    }
}
