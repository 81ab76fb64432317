/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventObject

class ModuleRootEvent(source: Project) : EventObject(source)

interface ModuleRootListener {
    fun rootsChanged(event: ModuleRootEvent) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ModuleRootListener> = Topic(ModuleRootListener::class.java)
    }
}

class ProjectRootManager private constructor(private val project: Project) {
    val contentRoots: Array<VirtualFile> get() = project.contentRoots.toTypedArray()
    /** Source and test source roots. */
    val contentSourceRoots: Array<VirtualFile> get() = (project.sourceRoots + project.testRoots).toTypedArray()

    companion object {
        // Each call makes a new instance in this stub, while the IntelliJ Platform returns the one
        // service of the project.
        @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project)
    }
}

class ProjectFileIndex private constructor(private val project: Project) {
    fun isInSourceContent(file: VirtualFile) = (project.sourceRoots + project.testRoots).any { VfsUtilCore.isAncestor(it, file, false) }
    fun isInTestSourceContent(file: VirtualFile) = project.testRoots.any { VfsUtilCore.isAncestor(it, file, false) }

    companion object {
        @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
    }
}
