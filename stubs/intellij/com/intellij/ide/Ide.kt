/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.ide

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/** Counts the user's and the plugin's activity; toolbars update on each step. */
class ActivityTracker private constructor() {
    @Volatile var count = 0
        private set
    val listeners = CopyOnWriteArrayList<Runnable>()

    fun inc() {
        count++
        listeners.forEach { it.run() }
    }

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic fun getInstance() = instance
    }
}

object BrowserUtil {
    /** Opens the page in the desktop's browser, or says where it is when there is none. */
    @JvmStatic
    fun browse(url: String) {
        val opened = runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url)); true
            } else false
        }.getOrDefault(false)
        if (!opened) runCatching { ProcessBuilder("xdg-open", url).start() }.onFailure { println("Open in a browser: $url") }
    }
}
