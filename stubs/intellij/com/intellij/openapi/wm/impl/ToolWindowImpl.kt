/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.wm.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/** A tool window of the host: a header with its name, tab and title actions, over its content. */
class ToolWindowImpl(project: Project, override val id: String, override val anchor: ToolWindowAnchor) : ToolWindowEx {
    override val disposable = Disposer.newDisposable().also { Disposer.register(project, it) }
    /**
     * The type is fixed at DOCKED in this stub; in the IntelliJ Platform it reports the window's
     * current type, which can change.
     */
    override val type = ToolWindowType.DOCKED
    private val header = JPanel(BorderLayout())
    private val tabs = JPanel(BorderLayout())
    private val body = JPanel(BorderLayout())
    override val component = JPanel(BorderLayout())
    override val contentManager = ContentManager(body)
    override val isVisible: Boolean get() = component.isVisible

    init {
        header.border = BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY)
        header.add(JLabel(" $id  ").apply { font = font.deriveFont(Font.BOLD) }, BorderLayout.WEST)
        header.add(tabs, BorderLayout.CENTER)
        component.add(header, BorderLayout.NORTH)
        component.add(body, BorderLayout.CENTER)
    }

    private fun toolbar(actions: List<AnAction>) =
        ActionManager.getInstance().createActionToolbar(id, DefaultActionGroup(actions), true).component

    /**
     * Each call adds one more toolbar to the header here, where the platform replaces the earlier
     * title actions.
     */
    override fun setTitleActions(actions: List<AnAction>) {
        header.add(toolbar(actions), BorderLayout.EAST)
    }

    override fun setTabActions(vararg actions: AnAction) {
        tabs.removeAll()
        if (actions.isNotEmpty()) tabs.add(toolbar(actions.toList()))
        header.revalidate()
        header.repaint()
    }

    override fun activate(runnable: Runnable?) {
        component.isVisible = true
        runnable?.let { javax.swing.SwingUtilities.invokeLater(it) }
    }

    override fun hide() {
        component.isVisible = false
    }
}
