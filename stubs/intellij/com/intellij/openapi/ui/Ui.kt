/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.UIManager

class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)

class MessageType private constructor(val color: Color) {
    companion object {
        @JvmField val INFO = MessageType(Color(0xD6EAF8))
        @JvmField val WARNING = MessageType(Color(0xFCF3CF))
        @JvmField val ERROR = MessageType(Color(0xF5B7B1))
    }
}

class ValidationInfo(val message: String, val component: JComponent?)

/** Dialogs of the host, as Swing option panes; each returns the index of the button chosen. */
object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

    @JvmStatic
    fun showOkCancelDialog(project: Project?, message: String, title: String, ok: String, cancel: String, icon: Icon?): Int =
        if (show(project, message, title, icon, ok, cancel) == 0) OK else CANCEL

    @JvmStatic
    fun showYesNoCancelDialog(project: Project?, message: String, title: String, yes: String, no: String, cancel: String, icon: Icon?): Int =
        show(project, message, title, icon, yes, no, cancel).let { if (it < 0) CANCEL else it }

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String) {
        JOptionPane.showMessageDialog(project?.ui?.frame, message, title, JOptionPane.ERROR_MESSAGE)
    }

    private fun show(project: Project?, message: String, title: String, icon: Icon?, vararg options: String) =
        JOptionPane.showOptionDialog(project?.ui?.frame, message, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, icon, options, options[0])
}

/** A panel with an optional toolbar above its content. */
open class SimpleToolWindowPanel(vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
    private var toolbar: JComponent? = null

    fun setContent(c: JComponent) = add(c, BorderLayout.CENTER)

    fun setToolbar(c: JComponent?) {
        toolbar?.let(::remove)
        toolbar = c
        // This stub always puts the toolbar above the content and ignores vertical and borderless,
        // while the IntelliJ Platform puts it at the left side when vertical is false.
        c?.let { add(it, BorderLayout.NORTH) }
        revalidate()
        repaint()
    }
}

/** A text field with a button that picks a file. */
class TextFieldWithBrowseButton(title: String?) : JPanel(BorderLayout()) {
    val textField: JTextField = JBTextField()

    var text: String
        get() = textField.text
        set(v) { textField.text = v }

    init {
        add(textField, BorderLayout.CENTER)
        add(JButton("…").apply {
            addActionListener {
                val chooser = JFileChooser(textField.text.ifBlank { null }).apply { dialogTitle = title }
                if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) textField.text = chooser.selectedFile.path
            }
        }, BorderLayout.EAST)
    }
}

/** A modal dialog with the content of [createCenterPanel] and its buttons. */
abstract class DialogWrapper(private val project: Project?) {
    var title = ""
    private var okText = "OK"
    private var ok = false
    private var dialog: JDialog? = null

    fun setOKButtonText(text: String) { okText = text }

    /**
     * This stub's init() does nothing, and showAndGet builds the dialog, while in the IntelliJ
     * Platform init() builds the dialog's content.
     */
    protected fun init() {}

    protected abstract fun createCenterPanel(): JComponent?
    protected open fun createLeftSideActions(): Array<Action> = emptyArray()
    open fun getPreferredFocusedComponent(): JComponent? = null

    protected open fun doOKAction() {
        ok = true
        dialog?.dispose()
    }

    fun showAndGet(): Boolean {
        val d = JDialog(project?.ui?.frame, title, true)
        dialog = d
        d.contentPane = JPanel(BorderLayout(8, 8)).apply {
            border = javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12)
            createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
            add(JPanel(BorderLayout()).apply {
                add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { createLeftSideActions().forEach { add(JButton(it)) } }, BorderLayout.WEST)
                add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                    add(JButton(okText).apply { addActionListener { doOKAction() }; d.rootPane.defaultButton = this })
                    add(JButton("Cancel").apply { addActionListener { d.dispose() } })
                }, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }
        d.pack()
        d.setLocationRelativeTo(d.owner)
        getPreferredFocusedComponent()?.let { c -> javax.swing.SwingUtilities.invokeLater { c.requestFocusInWindow() } }
        d.isVisible = true
        return ok
    }
}
