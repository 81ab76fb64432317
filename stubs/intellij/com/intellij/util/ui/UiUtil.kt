/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.RenderingHints
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.JComponent

/** A blank icon of the given size. */
open class EmptyIcon(private val size: Int) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
    override fun getIconWidth() = size
    override fun getIconHeight() = size
}

/** A round dot of a colour, filled or only its outline. */
class ColorIcon @JvmOverloads constructor(size: Int, val color: Color, private val border: Boolean = false) : EmptyIcon(size) {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = color
        if (border) g2.drawOval(x, y, iconWidth - 1, iconHeight - 1) else g2.fillOval(x, y, iconWidth, iconHeight)
        g2.dispose()
    }
}

/** The grey text that an empty list or field shows. */
class StatusText(private val owner: JComponent) {
    var text: String = ""
        set(v) { field = v; owner.repaint() }

    fun paint(g: Graphics) {
        g.color = Color.GRAY
        g.drawString(text, 6, g.fontMetrics.ascent + 4)
    }
}

object JBUI {
    /** The host does not scale the UI. */
    @JvmStatic fun scale(i: Int) = i
    @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)

    object CurrentTheme {
        object ContextHelp {
            @JvmField val FOREGROUND: Color = Color(0x6C707E)
        }
        object IconBadge {
            @JvmField val WARNING: Color = Color(0xF2A33A)
        }
    }
}
