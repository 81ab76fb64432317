/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

/** The application or a project: its services, created on first use, and its message bus. */
abstract class ComponentManager : Disposable {
    val messageBus = MessageBus()
    /** Service classes declared in plugin.xml, by the name they are asked for. */
    val declared = HashMap<String, String>()
    private val services = LinkedHashMap<Class<*>, Any>()
    @Volatile var isDisposed = false
        private set

    fun <T : Any> getService(cls: Class<T>): T = synchronized(services) {
        cls.cast(services[cls] ?: create(cls).also { services[cls] = it })
    }

    fun <T : Any> getServiceIfCreated(cls: Class<T>): T? = synchronized(services) { services[cls]?.let(cls::cast) }

    private fun create(cls: Class<*>): Any {
        val impl = declared[cls.name]?.let { Class.forName(it, true, cls.classLoader) } ?: cls
        val ctor = impl.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
        val made = ctor?.run { isAccessible = true; newInstance(this@ComponentManager) }
            ?: impl.getDeclaredConstructor().run { isAccessible = true; newInstance() }
        if (made is Disposable) Disposer.register(this, made)
        return made
    }

    override fun dispose() {
        isDisposed = true
    }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Settings state whose properties count their changes. */
abstract class BaseState {
    private var modifications = 0L

    fun intIncrementModificationCount() {
        modifications++
    }

    protected fun string(): ReadWriteProperty<BaseState, String?> = Value(null)
    protected fun property(initial: Boolean): ReadWriteProperty<BaseState, Boolean> = Value(initial)
    protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Value(LinkedHashMap())

    private class Value<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
        override fun getValue(thisRef: BaseState, property: KProperty<*>) = value
        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
            if (value != this.value) thisRef.modifications++
            this.value = value
        }
    }
}

/** A settings component whose state lives in memory for the host's session. */
abstract class SimplePersistentStateComponent<S : BaseState>(initial: S) {
    var state: S = initial
        private set
}
