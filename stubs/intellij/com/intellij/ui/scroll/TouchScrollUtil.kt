/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ui.scroll

import java.awt.event.MouseWheelEvent

object TouchScrollUtil {
    /** The host gets no touch events. */
    @JvmStatic fun isTouchScroll(e: MouseWheelEvent) = false
}
