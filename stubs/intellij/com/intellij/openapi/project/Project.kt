/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.project

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JFrame

/**
 * A folder opened as a project: its content, source and test roots, and what the host shows of it
 * ([ui]). The host example creates it; see ProjectManager.
 */
class Project(val basePath: String, val sourceRoots: List<VirtualFile> = emptyList(),
              val testRoots: List<VirtualFile> = emptyList()) : ComponentManager() {
    val contentRoots = listOf(VirtualFile(java.nio.file.Path.of(basePath)))
    val name: String get() = contentRoots[0].name
    val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())
    /** The tool windows, by id. */
    val toolWindows = LinkedHashMap<String, ToolWindow>()
    var ui = ProjectUi()

    fun close() {
        ProjectManager.getInstance().openProjects.remove(this)
        Disposer.dispose(this)
    }
}

/** What the host does for the project's UI; this plain form records it, the host example shows it. */
open class ProjectUi {
    val opened = CopyOnWriteArrayList<Pair<VirtualFile, Int>>()
    val selected = CopyOnWriteArrayList<VirtualFile>()
    val notifications = CopyOnWriteArrayList<Notification>()
    val balloons = CopyOnWriteArrayList<String>()
    open val frame: JFrame? get() = null

    open fun open(file: VirtualFile, offset: Int) { opened += file to offset }
    open fun select(file: VirtualFile) { selected += file }
    open fun notify(n: Notification) { notifications += n }
    open fun balloon(toolWindow: String, type: MessageType, html: String) { balloons += html }
    /** The indicator of a background task, from its start to its end. */
    open fun indicator(title: String, cancel: Boolean) = ProgressIndicator()
    open fun taskEnded(indicator: ProgressIndicator) {}
}

class ProjectManager private constructor() {
    val openProjects = CopyOnWriteArrayList<Project>()

    companion object {
        private val instance = ProjectManager()

        @JvmStatic fun getInstance() = instance
    }
}

object ProjectUtil {
    @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.contentRoots.firstOrNull()
}

/** Marks what works while the host indexes; the host never does. */
interface DumbAware

abstract class DumbAwareAction(text: String?, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon), DumbAware

abstract class DumbAwareToggleAction(text: String?, description: String?, icon: Icon?) :
    ToggleAction(text, description, icon), DumbAware
