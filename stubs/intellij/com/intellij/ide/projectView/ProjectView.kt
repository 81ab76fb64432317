/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectView private constructor(private val project: Project) {
    fun select(element: Any?, file: VirtualFile, requestFocus: Boolean) = project.ui.select(file)

    companion object {
        @JvmStatic fun getInstance(project: Project) = ProjectView(project)
    }
}
