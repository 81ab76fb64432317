package io.github.evtaren.servicevisualizer

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/** Plugin icons, loaded from the resources under /icons. */
object Icons {
    /** Icon for an agent. */
    @JvmField
    val AGENT: Icon = IconLoader.getIcon("/icons/agent.svg", Icons::class.java)
}
