/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.actionSystem.ex

import com.intellij.ide.ActivityTracker
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.util.Key
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

object ActionUtil {
    @JvmField val SHOW_TEXT_IN_TOOLBAR = Key<Boolean>("SHOW_TEXT_IN_TOOLBAR")

    /** The group as a popup menu, each action updated first. */
    fun popup(group: DefaultActionGroup) = JPopupMenu().apply {
        for (action in group.children) {
            if (action is Separator) { addSeparator(); action.templatePresentation.text?.let { add(JMenuItem(it).apply { isEnabled = false }) }; continue }
            val p = action.templatePresentation.copy()
            action.update(AnActionEvent(p))
            if (!p.isVisible) continue
            add(JMenuItem(p.text, p.icon).apply {
                isEnabled = p.isEnabled
                toolTipText = p.description
                addActionListener { action.actionPerformed(AnActionEvent(p)); ActivityTracker.getInstance().inc() }
            })
        }
    }
}

/** An action shown as a button that opens a popup of actions. */
abstract class ComboBoxAction : AnAction() {
    abstract fun createPopupActionGroup(button: JComponent, context: DataContext): DefaultActionGroup

    open fun createComboBoxButton(presentation: Presentation): ComboBoxButton = ComboBoxButton(this, presentation)

    /** The toolbar opens the popup of [createPopupActionGroup] itself. */
    override fun actionPerformed(e: AnActionEvent) {}

    open class ComboBoxButton(val action: ComboBoxAction, val presentation: Presentation) : JButton(presentation.text)
}
