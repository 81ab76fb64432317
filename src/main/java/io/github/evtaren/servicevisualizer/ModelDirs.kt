/*
 * Finds model directories by probing docs/architecture under each content root and the guessed
 * project directory, and under their direct non-hidden subdirectories. Only directories holding a
 * .c4 file somewhere inside are kept.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/** Where the model files lie in the open project. */
object ModelDirs {
    /** The location of the model files, relative to a repository root. */
    const val PATH = "docs/architecture"

    fun find(project: Project): List<ModelDir> {
        val roots = (ProjectRootManager.getInstance(project).contentRoots.toList()
            + listOfNotNull(ProjectUtil.guessProjectDir(project))).distinct()
        // The LinkedHashSet drops directories reached through overlapping roots while keeping
        // discovery order.
        val dirs = LinkedHashSet<VirtualFile>()
        for (root in roots) {
            root.findFileByRelativePath(PATH)?.let(dirs::add)
            // Also look one level down, in the non-hidden subdirectories.
            root.children.orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }.forEach { child ->
                child.findFileByRelativePath(PATH)?.let(dirs::add)
            }
        }
        // The repository name is the found directory's grandparent: /work/shop/docs/architecture
        // yields shop. Without a grandparent, the directory's own name is used.
        return dirs.filter { it.isDirectory && it.hasModel() }
            .map { ModelDir(((it.parent?.parent)?.name ?: it.name), it) }
    }

    fun isModelFile(path: String) = path.endsWith(".c4")

    private fun VirtualFile.hasModel(): Boolean {
        var found = false
        // Returning !found stops the walk at the first model file.
        VfsUtilCore.iterateChildrenRecursively(this, null) {
            if (!it.isDirectory && isModelFile(it.name)) found = true
            !found
        }
        return found
    }
}
