/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** The text of a file open in an editor. */
class Document(val text: String)

class EditorEventMulticaster {
    val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parent: Disposable) {
        listeners += listener
        Disposer.register(parent) { listeners -= listener }
    }
}

/** The host's editors are read-only: no document ever changes, so its listeners stay quiet. */
class EditorFactory private constructor() {
    val eventMulticaster = EditorEventMulticaster()

    companion object {
        private val instance = EditorFactory()

        @JvmStatic fun getInstance() = instance
    }
}
