/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/** The files under a folder. */
class GlobalSearchScope internal constructor(val root: VirtualFile, val recursive: Boolean)

object GlobalSearchScopesCore {
    @JvmStatic
    fun directoryScope(project: Project, root: VirtualFile, recursive: Boolean) = GlobalSearchScope(root, recursive)
}

object FileTypeIndex {
    /** The files of the type in the scope, found by their extension. */
    @JvmStatic
    fun getFiles(type: FileType, scope: GlobalSearchScope): Collection<VirtualFile> {
        val found = mutableListOf<VirtualFile>()
        VfsUtilCore.iterateChildrenRecursively(scope.root, { scope.recursive || it == scope.root || !it.isDirectory }) {
            if (!it.isDirectory && it.extension == type.defaultExtension) found += it
            true
        }
        return found
    }
}
