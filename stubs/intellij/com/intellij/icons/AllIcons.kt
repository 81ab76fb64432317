/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

/** The platform's icons, as blank placeholders. */
object AllIcons {
    object Actions {
        @JvmField val Refresh: Icon = EmptyIcon(16)
        @JvmField val Back: Icon = EmptyIcon(16)
        @JvmField val Forward: Icon = EmptyIcon(16)
        @JvmField val Checked: Icon = EmptyIcon(16)
    }

    object General {
        @JvmField val Web: Icon = EmptyIcon(16)
        @JvmField val Settings: Icon = EmptyIcon(16)
        @JvmField val Information: Icon = EmptyIcon(16)
        @JvmField val InspectionsOK: Icon = EmptyIcon(16)
        @JvmField val Warning: Icon = EmptyIcon(16)
        @JvmField val Error: Icon = EmptyIcon(16)
        @JvmField val ZoomOut: Icon = EmptyIcon(16)
        @JvmField val ZoomIn: Icon = EmptyIcon(16)
    }

    object Nodes {
        @JvmField val Module: Icon = EmptyIcon(16)
        @JvmField val Method: Icon = EmptyIcon(16)
    }
}
