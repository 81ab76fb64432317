/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable

class ConfigurationException(message: String) : Exception(message)

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent
    fun isModified(): Boolean
    fun apply()
    fun reset()
}

/** A settings page made of a DialogPanel: its bindings decide what changed, apply and reset. */
abstract class BoundConfigurable(private val displayName: String) : Configurable {
    private val panel by lazy { createPanel() }

    abstract fun createPanel(): DialogPanel

    override fun getDisplayName() = displayName
    override fun createComponent(): JComponent = panel.also { it.reset() }
    override fun isModified() = panel.isModified()
    override fun reset() = panel.reset()

    override fun apply() {
        panel.validateAll().firstOrNull()?.let { throw ConfigurationException(it.message) }
        panel.apply()
    }
}

/** Opens a settings page in a dialog with OK, Apply and Cancel. */
class ShowSettingsUtil private constructor() {
    /** The configurable classes that plugin.xml declares. */
    val configurables = mutableListOf<Class<out Configurable>>()

    fun <T : Configurable> showSettingsDialog(project: Project?, cls: Class<T>) {
        // Unlike the IntelliJ Platform, which opens its whole Settings dialog at the matching
        // page, this stub makes a new instance by the no-argument constructor and shows only that
        // page in a dialog of its own.
        val page = (configurables.firstOrNull { cls.isAssignableFrom(it) } ?: cls).getDeclaredConstructor().newInstance()
        val d = JDialog(project?.ui?.frame, "Settings: " + page.getDisplayName(), true)
        fun apply() = try { page.apply(); true } catch (e: ConfigurationException) {
            JOptionPane.showMessageDialog(d, e.message, "Cannot Save Settings", JOptionPane.ERROR_MESSAGE); false
        }
        d.contentPane = JPanel(BorderLayout()).apply {
            add(JScrollPane(Page(page.createComponent())).apply { border = BorderFactory.createEmptyBorder(8, 8, 8, 8) })
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                add(JButton("OK").apply { addActionListener { if (apply()) d.dispose() } })
                add(JButton("Apply").apply { addActionListener { apply() } })
                add(JButton("Cancel").apply { addActionListener { d.dispose() } })
            }, BorderLayout.SOUTH)
        }
        d.setSize(820, 760)
        javax.swing.SwingUtilities.invokeLater { (d.contentPane.getComponent(0) as JScrollPane).verticalScrollBar.value = 0 }
        d.setLocationRelativeTo(d.owner)
        d.isVisible = true
    }

    /** The page as wide as the dialog, so that long texts wrap. */
    private class Page(c: JComponent) : JPanel(BorderLayout()), Scrollable {
        init { add(c, BorderLayout.NORTH) }
        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
        override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = 16
        override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) = r.height
        override fun getScrollableTracksViewportWidth() = true
        override fun getScrollableTracksViewportHeight() = false
    }

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic fun getInstance() = instance
    }
}
