/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val listenerClass: Class<L>) {
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
    annotation class AppLevel
}

/** Delivers each published call to every subscriber of the topic, in the publisher's thread. */
class MessageBus {
    /**
     * Unlike IntelliJ's bus, this one has no child buses, so a publish reaches only connections
     * made to this bus and is never broadcast down to project buses.
     */
    internal val handlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(parent: Disposable) = MessageBusConnection(this).also { Disposer.register(parent, it) }

    @Suppress("UNCHECKED_CAST")
    fun <L> syncPublisher(topic: Topic<L>): L = Proxy.newProxyInstance(
        topic.listenerClass.classLoader, arrayOf(topic.listenerClass)
    ) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance if (method.name == "hashCode") 0 else method.name == "equals"
        for ((t, h) in handlers) if (t === topic) try {
            method.invoke(h, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val mine = mutableListOf<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val h = topic to handler
        mine += h
        bus.handlers += h
    }

    override fun dispose() {
        bus.handlers.removeAll(mine.toSet())
    }
}
