/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** A popup window holding a component; cancelling closes and disposes it. */
class JBPopup internal constructor(private val content: JComponent, private val focus: JComponent?,
                                   private val title: String?, private val resizable: Boolean) : Disposable {
    private var window: JDialog? = null

    val isVisible: Boolean get() = window?.isVisible == true

    fun showUnderneathOf(c: Component) = show(c) { it.setLocation(c.locationOnScreen.x, c.locationOnScreen.y + c.height) }

    fun showInFocusCenter() = show(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) { it.setLocationRelativeTo(it.owner) }

    private fun show(owner: Component?, place: (JDialog) -> Unit) {
        val w = JDialog(owner?.let { SwingUtilities.getWindowAncestor(it) ?: it as? java.awt.Window }, title)
        window = w
        w.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        w.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent) = Disposer.dispose(this@JBPopup)
        })
        w.isResizable = resizable
        w.contentPane = content
        w.pack()
        place(w)
        w.isVisible = true
        focus?.requestFocusInWindow()
    }

    fun cancel() {
        window?.dispose()
        Disposer.dispose(this)
    }

    override fun dispose() {
        window?.dispose()
    }
}

class ComponentPopupBuilder internal constructor(private val content: JComponent, private val focus: JComponent?) {
    private var title: String? = null
    private var resizable = false

    fun setTitle(t: String) = apply { title = t }
    fun setResizable(b: Boolean) = apply { resizable = b }
    /**
     * This stub ignores the arguments of setMovable, setRequestFocus and setDimensionServiceKey,
     * so the popup does not remember its size or place as the IntelliJ Platform does.
     */
    fun setMovable(b: Boolean) = this
    fun setRequestFocus(b: Boolean) = this
    fun setDimensionServiceKey(project: Project?, key: String, useForXY: Boolean) = this
    fun createPopup() = JBPopup(content, focus, title, resizable)
}

class JBPopupFactory private constructor() {
    fun createComponentPopupBuilder(content: JComponent, focus: JComponent?) = ComponentPopupBuilder(content, focus)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic fun getInstance() = instance
    }
}
