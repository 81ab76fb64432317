/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui

import com.intellij.util.ui.EmptyIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Paint
import java.awt.Graphics2D
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder

class AnimatedIcon private constructor() {
    object Default {
        /**
         * This is an empty 16 pixel icon, where the platform's is an animated spinner.
         */
        @JvmField val INSTANCE: Icon = EmptyIcon(16)
    }
}

object ColorUtil {
    /** "#0ea5e9" or "0ea5e9" as a colour; anything else throws. */
    @JvmStatic fun fromHex(hex: String): Color = Color(hex.removePrefix("#").also { require(it.length == 6) }.toInt(16))
}

class IconManager private constructor() {
    /** The icon with a small dot of [paint] in its top right corner. */
    fun withIconBadge(icon: Icon, paint: Paint): Icon = object : Icon {
        override fun getIconWidth() = icon.iconWidth
        override fun getIconHeight() = icon.iconHeight
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            icon.paintIcon(c, g, x, y)
            (g.create() as Graphics2D).run { this.paint = paint; fillOval(x + iconWidth - 6, y, 6, 6); dispose() }
        }
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic fun getInstance() = instance
    }
}

class SimpleTextAttributes private constructor(val bold: Boolean, val gray: Boolean) {
    companion object {
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(true, false)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(false, true)
        @JvmField val GRAYED_BOLD_ATTRIBUTES = SimpleTextAttributes(true, true)
    }
}

/** A list row built of text fragments, each with its attributes, and an icon. */
abstract class ColoredListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
    /**
     * Here the renderer is a JLabel fed HTML built by append, whereas the platform's renderer
     * extends SimpleColoredComponent and paints the fragments itself.
     */
    private val html = StringBuilder()

    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

    fun append(text: String, attributes: SimpleTextAttributes) {
        var t = text.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;")
        if (attributes.bold) t = "<b>$t</b>"
        if (attributes.gray) t = "<font color='#808080'>$t</font>"
        html.append(t)
    }

    override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, focus: Boolean): Component {
        html.setLength(0)
        icon = null
        customizeCellRenderer(list, value, index, selected, focus)
        text = "<html>$html</html>"
        isOpaque = true
        border = EmptyBorder(2, 4, 2, 4)
        background = if (selected) list.selectionBackground else list.background
        foreground = if (selected) list.selectionForeground else list.foreground
        return this
    }
}

abstract class DoubleClickListener {
    protected abstract fun onDoubleClick(event: MouseEvent): Boolean

    fun installOn(c: Component) = c.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            if (e.clickCount == 2 && onDoubleClick(e)) e.consume()
        }
    })
}

/** Typing in the list selects the first row whose text holds what was typed. */
object ListSpeedSearch {
    @JvmStatic
    fun <T> installOn(list: JList<T>, text: Function<in T, String>) {
        var typed = ""
        var last = 0L
        list.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: KeyEvent) {
                if (e.keyChar.isISOControl()) return
                typed = (if (e.`when` - last > 1000) "" else typed) + e.keyChar
                last = e.`when`
                val m = list.model
                (0 until m.size).firstOrNull { text.apply(m.getElementAt(it)).contains(typed, true) }?.let {
                    list.selectedIndex = it
                    list.ensureIndexIsVisible(it)
                }
            }
        })
    }
}

object ScrollPaneFactory {
    @JvmStatic
    fun createScrollPane(c: JComponent, borderless: Boolean) = JScrollPane(c).apply { if (borderless) border = null }
}
