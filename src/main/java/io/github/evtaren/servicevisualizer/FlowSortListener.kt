/*
 * Declares an application-level message-bus topic that broadcasts a changed flow-list sort order
 * to its subscribers.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.util.messages.Topic

/** Application-wide notification that the flow-list sort order has changed. */
fun interface FlowSortListener {
    fun changed(sort: FlowSort)

    companion object {
        @Topic.AppLevel
        val TOPIC: Topic<FlowSortListener> = Topic(FlowSortListener::class.java)
    }
}
