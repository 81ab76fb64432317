/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventObject

class DocumentEvent(val document: Document) : EventObject(document)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}
