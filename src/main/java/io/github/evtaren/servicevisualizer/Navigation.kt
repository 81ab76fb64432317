/*
 * Turns a service name and an entry from the diagram into a file or folder opened in the IDE. The
 * repo root comes from DiagramService's known repo matched against ModelDirs. The search through
 * SourceIndex runs in a non-blocking read action on a pooled thread, and the result comes back on
 * the UI thread. There it is opened in the editor, or selected in the Project view when it is a
 * directory, after a diagram window covering the editor is put away. When nothing matches, a
 * warning balloon is shown on the diagram tool window instead.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.AppExecutorUtil

/**
 * Landing from the diagram: resolves a service's entry to a file or folder of
 * its repo and opens it.
 */
object Navigation {
    /**
     * Lookups of the diagram tool window go by this id, and it is also where the not-found balloon
     * is shown.
     */
    const val DIAGRAM_TOOL_WINDOW = "Service Diagram"

    /** The root of the repo holding [service]'s model, two levels above its model directory. */
    fun repoRoot(project: Project, service: String): VirtualFile? {
        val repo = project.service<DiagramService>().knownRepo(service) ?: return null
        // The first model dir of the matching repo wins. The result is null for an unknown
        // service, for no matching model dir, or when the dir lacks two ancestors.
        return ModelDirs.find(project).firstOrNull { it.repo == repo }?.dir?.parent?.parent
    }

    /**
     * Resolves [entry] in the service's repo off the UI thread and opens the
     * first match, or warns when nothing matches.
     */
    fun openSource(project: Project, service: String, entry: String) {
        // Non-blocking read actions are restarted rather than holding up write actions. expireWith
        // drops the callback once DiagramService is disposed.
        ReadAction.nonBlocking<VirtualFile?> {
            val root = repoRoot(project, service)
            // An unknown service gives a null root, which ends in the not-found warning rather
            // than an exception. Only the first match is opened.
            root?.let { SourceIndex(it).resolve(entry).firstOrNull() }
        }.expireWith(project.service<DiagramService>())
            .finishOnUiThread(ModalityState.nonModal()) { file ->
                if (file == null) notFound(project, entry)
                else open(project, file, 0)
            }
            .submit(AppExecutorUtil.getAppExecutorService())
    }

    /**
     * Opens [file] in the editor, or selects it in the Project view when it is
     * a directory. A diagram tool window covering the editor is hidden first.
     */
    fun open(project: Project, file: VirtualFile, offset: Int) {
        // A file removed between resolving and opening is skipped without a message.
        if (!file.isValid) return
        // The diagram is hidden before either branch so that both the editor and the Project view
        // end up reachable.
        hideIfCoveringEditor(project)
        if (!file.isDirectory) {
            // navigate(true) takes the focus, and openSource passes offset 0, which is the file's
            // start.
            OpenFileDescriptor(project, file, offset).navigate(true)
            return
        }
        // Without a Project view tool window, a directory is not shown at all.
        val tree = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.PROJECT_VIEW) ?: return
        // Selecting inside the activate callback makes it run once the Project view is shown.
        tree.activate {
            val directory = PsiManager.getInstance(project).findDirectory(file)
            ProjectView.getInstance(project).select(directory, file, true)
        }
    }

    /**
     * Hides the visible diagram tool window when it is maximized, or when it is
     * docked and takes at least [COVERING] of the frame along its anchor's side.
     */
    private fun hideIfCoveringEditor(project: Project) {
        val manager = ToolWindowManager.getInstance(project)
        // A diagram window that is absent or hidden needs nothing done.
        val diagram = manager.getToolWindow(DIAGRAM_TOOL_WINDOW)?.takeIf { it.isVisible } ?: return
        val frame = WindowManager.getInstance().getFrame(project) ?: return
        // A maximized diagram is first restored and then falls through to the hide below.
        if (manager.isMaximized(diagram)) {
            manager.setMaximized(diagram, false)
        } else {
            // Thickness is measured across the anchor: height for top or bottom, width for left,
            // right and anything else.
            val thickness = diagram.component.let {
                when (diagram.anchor) {
                    ToolWindowAnchor.TOP, ToolWindowAnchor.BOTTOM -> it.height
                    else -> it.width
                }
            }
            val frameThickness = when (diagram.anchor) {
                ToolWindowAnchor.TOP, ToolWindowAnchor.BOTTOM -> frame.height
                else -> frame.width
            }
            // For example, in a frame 1600 wide, a right-docked diagram 1300 wide covers it, since
            // 1300 >= 1280, while one 1200 wide does not.
            val covering = thickness >= frameThickness * COVERING
            // Windows that are floating, windowed or sliding are never hidden for their size.
            if (diagram.type != ToolWindowType.DOCKED || !covering) return
        }
        diagram.hide()
    }

    /**
     * This is the share of the frame's width or height at which a docked diagram counts as
     * covering the editor.
     */
    private const val COVERING = 0.8

    private fun notFound(project: Project, entry: String) {
        val window = ToolWindowManager.getInstance(project)
        // The balloon is deferred to a later UI event. The entry is inserted into the HTML message
        // unescaped.
        ApplicationManager.getApplication().invokeLater {
            window.notifyByBalloon(
                DIAGRAM_TOOL_WINDOW, MessageType.WARNING,
                "No file or folder of the repo ends with <b>$entry</b>"
            )
        }
    }
}
