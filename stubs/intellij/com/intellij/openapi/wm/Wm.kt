/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JFrame

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

enum class ToolWindowType { DOCKED, FLOATING, WINDOWED, SLIDING }

object ToolWindowId {
    const val PROJECT_VIEW = "Project"
}

interface ToolWindow {
    val id: String
    val disposable: Disposable
    val component: JComponent
    val contentManager: ContentManager
    val anchor: ToolWindowAnchor
    val type: ToolWindowType
    val isVisible: Boolean
    fun setTitleActions(actions: List<AnAction>)
    fun activate(runnable: Runnable?)
    fun hide()
}

/** Creates a tool window's content, as plugin.xml's factoryClass. */
interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindowManager private constructor(private val project: Project) {
    fun getToolWindow(id: String): ToolWindow? = project.toolWindows[id]
    /**
     * In this stub a tool window is never maximized and setMaximized does nothing, unlike the
     * IntelliJ Platform, which maximizes the tool window.
     */
    fun isMaximized(window: ToolWindow) = false
    fun setMaximized(window: ToolWindow, maximized: Boolean) {}
    fun notifyByBalloon(toolWindowId: String, type: MessageType, html: String) = project.ui.balloon(toolWindowId, type, html)

    companion object {
        @JvmStatic fun getInstance(project: Project) = ToolWindowManager(project)
    }
}

class WindowManager private constructor() {
    fun getFrame(project: Project): JFrame? = project.ui.frame

    companion object {
        private val instance = WindowManager()

        @JvmStatic fun getInstance() = instance
    }
}
