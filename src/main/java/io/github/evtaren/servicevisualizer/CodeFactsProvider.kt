/*
 * Declares the extension point through which plugins supply code units for a repo folder.
 * CodeCheckService calls every registered provider once per root in each pass and merges their
 * lists.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Extension point that collects [CodeUnit]s for a root.
 *
 * [root] is the diagram's repo folder, two levels above the model directory.
 */
interface CodeFactsProvider {
    fun collect(project: Project, root: VirtualFile): List<CodeUnit>

    companion object {
        val EP: ExtensionPointName<CodeFactsProvider> =
            ExtensionPointName("io.github.evtaren.service-visualizer.codeFacts")
    }
}
