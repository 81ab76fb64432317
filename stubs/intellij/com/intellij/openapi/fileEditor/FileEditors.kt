/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The host's editors only show files, so no file has a document with unsaved text. */
class FileDocumentManager private constructor() {
    fun getFile(document: Document): VirtualFile? = null
    fun getCachedDocument(file: VirtualFile): Document? = null
    fun isDocumentUnsaved(document: Document) = false

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic fun getInstance() = instance
    }
}

class FileEditorManager private constructor(private val project: Project) {
    fun openFile(file: VirtualFile, focus: Boolean) = project.ui.open(file, 0)

    companion object {
        @JvmStatic fun getInstance(project: Project) = FileEditorManager(project)
    }
}

class OpenFileDescriptor(private val project: Project, private val file: VirtualFile, private val offset: Int) {
    fun navigate(requestFocus: Boolean) = project.ui.open(file, offset)
}
