/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.ListModel

class JBCheckBox(text: String) : JCheckBox(text)

class JBLabel(text: String) : JLabel(text)

/** A list that shows [emptyText] while it has no rows. */
class JBList<T>(model: ListModel<T>) : JList<T>(model) {
    val emptyText = StatusText(this)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (model.size == 0) emptyText.paint(g)
    }
}

/** A text field that shows [emptyText] while it is empty. */
class JBTextField : JTextField() {
    val emptyText = StatusText(this)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) emptyText.paint(g)
    }
}
