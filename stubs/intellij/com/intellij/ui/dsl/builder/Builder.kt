/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

interface Align {
    companion object {
        @JvmField val FILL = object : Align {}
    }
}

sealed interface AlignX : Align {
    object FILL : AlignX
}

class ValidationInfoBuilder(private val component: JComponent) {
    fun error(message: String) = ValidationInfo(message, component)
}

/** Builds a settings page of groups and rows as a DialogPanel. */
fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, it).init() }

class Panel internal constructor(internal val dialog: DialogPanel, private val into: JPanel) {
    fun group(title: String, init: Panel.() -> Unit) {
        val box = JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
            border = BorderFactory.createTitledBorder(title)
        }
        into.add(box)
        Panel(dialog, box).init()
    }

    fun row(label: String? = null, init: Row.() -> Unit): Row =
        Row(dialog, label).also { into.add(it.component); it.init() }
}

/** A row: an optional label, then its cells from left to right, each comment beneath its cell. */
class Row internal constructor(internal val dialog: DialogPanel, label: String?) {
    val component = JPanel(GridBagLayout())
    private var column = 1

    init {
        component.add(JLabel(label.orEmpty()).apply { preferredSize = java.awt.Dimension(if (label == null) 0 else 150, 24) },
            GridBagConstraints().apply { gridx = 0; anchor = GridBagConstraints.NORTHWEST; insets = Insets(4, 4, 4, 4) })
        // Keeps the cells to the left when none of them fills the row.
        component.add(JPanel(), GridBagConstraints().apply { gridx = 99; weightx = 0.001 })
    }

    internal fun <T : JComponent> cell(c: T): Cell<T> {
        val cell = Cell(this, c, column++)
        component.add(c, cell.constraints)
        return cell
    }

    internal fun note(column: Int, text: String, color: Color = Color.GRAY) = html(text).also {
        it.foreground = color
        component.add(it, GridBagConstraints().apply {
            gridx = column; gridy = 1; anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL; insets = Insets(0, 4, 4, 4)
        })
    }

    fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
        cell(ComboBox(@Suppress("UNCHECKED_CAST") (items.toList() as List<Any?>).toTypedArray() as Array<T>)
            .apply { if (renderer != null) this.renderer = renderer })

    fun checkBox(text: String) = cell(JBCheckBox(text))
    fun comment(text: String) = cell(html(text).apply { foreground = Color.GRAY }).align(AlignX.FILL)
    fun text(text: String) = cell(html(text))
    fun textField() = cell(JBTextField())
    fun textArea() = cell(JTextArea().apply { lineWrap = true; wrapStyleWord = true })
    /**
     * Only the descriptor's title reaches the field here; in the platform the descriptor
     * configures the file chooser that the button opens.
     */
    fun textFieldWithBrowseButton(descriptor: FileChooserDescriptor) = cell(TextFieldWithBrowseButton(descriptor.title))
    fun button(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(action) })

    /** HTML text that wraps at [WRAP] pixels. */
    private fun html(text: String) = object : JEditorPane("text/html", text) {
        override fun getPreferredSize(): java.awt.Dimension {
            if (width != WRAP) setSize(WRAP, Short.MAX_VALUE.toInt())
            return super.getPreferredSize().also { it.width = minOf(it.width, WRAP) }
        }
    }.apply {
        isEditable = false
        isOpaque = false
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    }
}

private const val WRAP = 640

/** One control of a row. */
class Cell<out T : JComponent> internal constructor(internal val row: Row, val component: T, private val column: Int) {
    internal val constraints = GridBagConstraints().apply {
        gridx = column; gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(4, 4, 4, 4)
    }

    fun align(align: Align): Cell<T> {
        constraints.fill = if (align is AlignX) GridBagConstraints.HORIZONTAL else GridBagConstraints.BOTH
        constraints.weightx = 1.0
        if (align !is AlignX) constraints.weighty = 1.0
        row.component.remove(component)
        row.component.add(outer, constraints)
        return this
    }

    /** What goes into the row: a text area scrolls. */
    internal val outer: JComponent get() = (component as? JTextArea)?.let { JScrollPane(it) } ?: component

    fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

    fun comment(text: String): Cell<T> = apply { row.note(column, text) }

    fun validationOnApply(check: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        row.dialog.validations += { ValidationInfoBuilder(component).check(component) }
    }

    /** Shows the message beneath the control while the check fails. */
    fun validationOnInput(check: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        val note = row.note(column, "", Color(0xC0392B))
        val field = (component as? TextFieldWithBrowseButton)?.textField ?: component as? JTextComponent ?: return@apply
        field.document.addDocumentListener(object : DocumentListener {
            fun check() { note.text = ValidationInfoBuilder(component).check(component)?.message.orEmpty() }
            override fun insertUpdate(e: DocumentEvent) = check()
            override fun removeUpdate(e: DocumentEvent) = check()
            override fun changedUpdate(e: DocumentEvent) = check()
        })
    }

    internal fun bind(isModified: () -> Boolean, apply: () -> Unit, reset: () -> Unit) =
        apply { row.dialog.bindings += DialogPanel.Binding(isModified, apply, reset) }
}

fun <T> Cell<ComboBox<T>>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<ComboBox<T>> = bind(
    { component.selectedItem != getter() }, { @Suppress("UNCHECKED_CAST") setter(component.selectedItem as T?) },
    { component.selectedItem = getter() })

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bind(
    { component.isSelected != prop.get() }, { prop.set(component.isSelected) }, { component.isSelected = prop.get() })

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> = bind(
    { component.text != getter() }, { setter(component.text) }, { component.text = getter() })

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

@JvmName("bindBrowseText")
fun Cell<TextFieldWithBrowseButton>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<TextFieldWithBrowseButton> = bind(
    { component.text != getter() }, { setter(component.text) }, { component.text = getter() })

fun <T : JTextArea> Cell<T>.rows(n: Int): Cell<T> = apply { component.rows = n }
