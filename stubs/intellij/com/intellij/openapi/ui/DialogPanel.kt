/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

/** A panel whose controls are bound to values: reset reads them, apply writes them back. */
class DialogPanel : JPanel() {
    internal val bindings = mutableListOf<Binding>()
    internal val validations = mutableListOf<() -> ValidationInfo?>()

    /** How one control is read from and written to its value. */
    class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    fun isModified() = bindings.any { it.isModified() }
    fun apply() = bindings.forEach { it.apply() }
    fun reset() = bindings.forEach { it.reset() }
    fun validateAll(): List<ValidationInfo> = validations.mapNotNull { it() }
}
