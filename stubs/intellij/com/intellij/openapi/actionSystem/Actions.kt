/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.actionSystem

import com.intellij.ide.ActivityTracker
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.util.Key
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

enum class ActionUpdateThread { EDT, BGT }

interface DataContext {
    companion object {
        @JvmField val EMPTY_CONTEXT = object : DataContext {}
    }
}

/** How an action looks in one place: text, description, icon, and whether it is enabled, visible and selected. */
class Presentation(var text: String? = null, var description: String? = null, var icon: Icon? = null) {
    var isEnabled = true
    var isVisible = true
    var isSelected = false
    private val properties = HashMap<Key<*>, Any?>()

    fun <T> putClientProperty(key: Key<T>, value: T?) { properties[key] = value }
    fun <T> getClientProperty(key: Key<T>): T? = @Suppress("UNCHECKED_CAST") (properties[key] as T?)

    fun copy() = Presentation(text, description, icon).also {
        it.isEnabled = isEnabled; it.isVisible = isVisible; it.properties.putAll(properties)
    }
}

class AnActionEvent(val presentation: Presentation, val inputEvent: InputEvent? = null,
                    val dataContext: DataContext = DataContext.EMPTY_CONTEXT)

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation(text, description, icon)

    /**
     * Nothing here reads this value. The toolbar and popups call update on the Swing thread
     * whatever it returns, whereas IntelliJ runs BGT updates on a background thread.
     */
    open fun getActionUpdateThread() = ActionUpdateThread.BGT
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
}

abstract class ToggleAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon) {
    abstract fun isSelected(e: AnActionEvent): Boolean
    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    override fun update(e: AnActionEvent) {
        e.presentation.isSelected = isSelected(e)
    }

    override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

class Separator(val text: String? = null) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        @JvmStatic fun create() = Separator()
    }
}

/**
 * Unlike IntelliJ's DefaultActionGroup, this is not an AnAction, so a group cannot be a child of
 * another group.
 */
open class DefaultActionGroup(actions: List<AnAction> = emptyList()) {
    constructor(vararg actions: AnAction) : this(actions.toList())

    val children = actions.toMutableList()

    fun add(action: AnAction) { children += action }
    fun addSeparator(text: String? = null) { children += Separator(text) }
}

/**
 * A row of Swing buttons, one per action, wrapping when narrow. Each button keeps its own
 * presentation and updates on every ActivityTracker step and twice a second.
 */
class ActionToolbar(val place: String, val group: DefaultActionGroup, horizontal: Boolean) {
    /**
     * Never read. Actions always get DataContext.EMPTY_CONTEXT, whereas IntelliJ builds their data
     * context from this component.
     */
    var targetComponent: JComponent? = null
    /**
     * Never read. The toolbar always lays out with WrapLayout, where IntelliJ follows the chosen
     * strategy.
     */
    var layoutStrategy: ToolbarLayoutStrategy = ToolbarLayoutStrategy.WRAP_STRATEGY
    private val updates = mutableListOf<() -> Unit>()

    val component: JComponent = object : JPanel(WrapLayout()) {
        override fun addNotify() { super.addNotify(); timer.start(); ActivityTracker.getInstance().listeners += tick }
        override fun removeNotify() { super.removeNotify(); timer.stop(); ActivityTracker.getInstance().listeners -= tick }
    }
    private val timer = Timer(500) { update() }
    private val tick = Runnable { SwingUtilities.invokeLater { update() } }

    init {
        // Buttons are made once, from the group's children at this point, so actions added to the
        // group later never appear. IntelliJ's toolbars pick up group changes when they update.
        for (action in group.children) component.add(button(action))
        update()
    }

    /** Updates every action's presentation and its button. */
    fun update() {
        updates.forEach { it() }
        component.revalidate()
        component.repaint()
    }

    private fun button(action: AnAction): JComponent {
        if (action is Separator) return JSeparator(SwingConstants.VERTICAL).apply { preferredSize = Dimension(6, 22) }
        val p = action.templatePresentation.copy()
        val b: AbstractButton = when (action) {
            is ComboBoxAction -> action.createComboBoxButton(p)
            is ToggleAction -> JToggleButton()
            else -> JButton()
        }
        b.isFocusable = false
        b.addActionListener { ev ->
            val e = AnActionEvent(p, MouseEvent(b, MouseEvent.MOUSE_CLICKED, ev.`when`, ev.modifiers, 0, 0, 1, false))
            if (action is ComboBoxAction) ActionUtil.popup(action.createPopupActionGroup(b, DataContext.EMPTY_CONTEXT)).show(b, 0, b.height)
            else action.actionPerformed(e)
            ActivityTracker.getInstance().inc()
        }
        updates += {
            action.update(AnActionEvent(p))
            b.isVisible = p.isVisible
            b.isEnabled = p.isEnabled
            b.text = p.text
            b.icon = p.icon
            b.toolTipText = p.description
            if (b is JToggleButton) b.isSelected = p.isSelected
        }
        return b
    }
}

/** A flow layout that grows in height to wrap its rows in the width it gets. */
private class WrapLayout : FlowLayout(LEFT, 2, 2) {
    override fun preferredLayoutSize(target: Container): Dimension {
        val width = (target.width.takeIf { it > 0 } ?: Int.MAX_VALUE) - 8
        var x = 0; var rowHeight = 0; var height = vgap; var maxX = 0
        for (c in target.components.filter { it.isVisible }) {
            val d = c.preferredSize
            if (x > 0 && x + d.width > width) { height += rowHeight + vgap; x = 0; rowHeight = 0 }
            x += d.width + hgap
            maxX = maxOf(maxX, x)
            rowHeight = maxOf(rowHeight, d.height)
        }
        return Dimension(maxX + hgap, height + rowHeight + vgap)
    }
}

class ActionManager private constructor() {
    fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(place, group, horizontal)

    companion object {
        private val instance = ActionManager()

        @JvmStatic fun getInstance() = instance
    }
}
