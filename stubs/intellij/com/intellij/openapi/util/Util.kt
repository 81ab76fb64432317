/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import javax.swing.Icon
import javax.swing.ImageIcon

/** The tree of disposables: disposing a parent disposes its children first, the last registered first. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    fun register(parent: Disposable, child: Disposable) {
        val late = synchronized(this) {
            if (parent in disposed) true else { children.getOrPut(parent) { mutableListOf() }.add(child); false }
        }
        if (late) dispose(child)
    }

    fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

    fun isDisposed(d: Disposable) = synchronized(this) { d in disposed }

    fun dispose(d: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(d)) return
            children.values.forEach { it.remove(d) }
            children.remove(d).orEmpty()
        }
        kids.reversed().forEach { dispose(it) }
        d.dispose()
    }
}

/** Loads an icon from the classpath; a missing one is a blank placeholder. */
object IconLoader {
    fun getIcon(path: String, cls: Class<*>): Icon =
        cls.getResource(path)?.let { ImageIcon(it) }?.takeIf { it.iconWidth > 0 } ?: com.intellij.util.ui.EmptyIcon(16)
}

class Key<T>(val name: String) {
    override fun toString() = name
}

object SystemInfo {
    private val os = System.getProperty("os.name").lowercase()
    @JvmField val isWindows = os.startsWith("windows")
    @JvmField val isMac = os.startsWith("mac")
}
