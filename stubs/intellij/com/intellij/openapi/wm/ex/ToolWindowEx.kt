/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.wm.ToolWindow

interface ToolWindowEx : ToolWindow {
    fun setTabActions(vararg actions: AnAction)
}
