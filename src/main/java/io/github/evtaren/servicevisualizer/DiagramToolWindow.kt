/*
 * Declares the logger that DiagramPanel.kt writes to, keyed to DiagramPanel, and the factory that
 * fills the Service Diagram tool window with a DiagramPanel.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

internal val LOG = Logger.getInstance(DiagramPanel::class.java)

/** Creates the diagram viewer as the tool window's content. */
class DiagramToolWindow : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val content = ContentFactory.getInstance().createContent(DiagramPanel(project, toolWindow), "", false)
        toolWindow.contentManager.addContent(content)
    }
}
