/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

/** A notification with its actions; the project's UI shows it. */
class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    val actions = mutableListOf<NotificationAction>()

    fun addAction(action: NotificationAction) = apply { actions += action }

    fun notify(project: Project?) {
        project?.ui?.notify(this)
    }
}

abstract class NotificationAction(val text: String) {
    abstract fun actionPerformed(notification: Notification)

    companion object {
        @JvmStatic
        fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(notification: Notification) = action.run()
        }
    }
}

class NotificationGroup(val id: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(id, title, content, type)
}

/** The notification groups that plugin.xml declares. */
class NotificationGroupManager private constructor() {
    val groups = HashMap<String, NotificationGroup>()

    fun getNotificationGroup(id: String): NotificationGroup = groups[id] ?: error("No notification group $id")

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic fun getInstance() = instance
    }
}
