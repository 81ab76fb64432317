/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. The browser is the real JCEF (jcefmaven). */
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import me.friwi.jcefmaven.CefAppBuilder
import org.cef.CefApp
import org.cef.CefClient
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefDisplayHandler
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.network.CefRequest
import java.awt.BorderLayout
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JPanel

/** One CEF client with any number of load and display handlers. */
class JBCefClient internal constructor(internal val cef: CefClient) {
    private val load = CopyOnWriteArrayList<CefLoadHandler>()
    private val display = CopyOnWriteArrayList<CefDisplayHandler>()
    internal var created: () -> Unit = {}

    init {
        cef.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadStart(b: CefBrowser, f: CefFrame, t: CefRequest.TransitionType) = load.forEach { it.onLoadStart(b, f, t) }
            override fun onLoadEnd(b: CefBrowser, f: CefFrame, status: Int) = load.forEach { it.onLoadEnd(b, f, status) }
            override fun onLoadError(b: CefBrowser, f: CefFrame, code: CefLoadHandler.ErrorCode, text: String, url: String) =
                load.forEach { it.onLoadError(b, f, code, text, url) }
        })
        cef.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onConsoleMessage(b: CefBrowser, level: CefSettings.LogSeverity, message: String, source: String, line: Int) =
                display.fold(false) { done, h -> h.onConsoleMessage(b, level, message, source, line) || done }
        })
        // Without a life span handler, disposing the CEF app hangs.
        cef.addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
            override fun onAfterCreated(b: CefBrowser) = created()
        })
    }

    fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser) { load += handler }
    fun addDisplayHandler(handler: CefDisplayHandler, browser: CefBrowser) { display += handler }
}

/** A Chromium browser in a Swing component, windowed. */
class JBCefBrowser private constructor(url: String?) : Disposable {
    val jbCefClient = JBCefClient(app.createClient())
    val cefBrowser: CefBrowser = jbCefClient.cef.createBrowser(url ?: "about:blank", false, false)
    val component: JComponent = JPanel(BorderLayout()).apply { add(cefBrowser.uiComponent) }

    /** A windowed browser only comes to life once shown: the last URL asked for before that, then null. */
    private var pending: String? = ""

    init {
        jbCefClient.created = { synchronized(this) { pending?.ifEmpty { null }?.let(cefBrowser::loadURL); pending = null } }
    }

    fun loadURL(url: String) {
        synchronized(this) { if (pending == null) cefBrowser.loadURL(url) else pending = url }
    }

    override fun dispose() {
        cefBrowser.close(true)
        jbCefClient.cef.dispose()
    }

    class Builder internal constructor() {
        fun build() = JBCefBrowser(null)
    }

    companion object {
        @JvmStatic fun createBuilder() = Builder()

        /** CEF, unpacked from the natives on the classpath into the host's system folder. */
        private val app: CefApp by lazy {
            val dir = File(PathManager.getSystemPath(), "jcef")
            CefAppBuilder().apply {
                setInstallDir(File(dir, "bundle"))
                addJcefArgs("--no-sandbox", "--disable-gpu", "--disable-gpu-compositing")
                cefSettings.windowless_rendering_enabled = false
                cefSettings.cache_path = File(dir, "cache").path
                cefSettings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_DISABLE
            }.build()
        }
    }
}

/** A function of the page that calls back into the IDE through JCEF's message router. */
class JBCefJSQuery private constructor(browser: JBCefBrowser) : Disposable {
    class Response(val response: String?)

    private val name = "cefQuery_" + COUNT.incrementAndGet()
    private val handlers = CopyOnWriteArrayList<Function<String, Response?>>()
    private val client = browser.jbCefClient.cef
    private val router = CefMessageRouter.create(CefMessageRouter.CefMessageRouterConfig(name, name + "Cancel"))

    init {
        router.addHandler(object : CefMessageRouterHandlerAdapter() {
            override fun onQuery(b: CefBrowser, f: CefFrame, id: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
                val answer = handlers.firstNotNullOfOrNull { it.apply(request) }
                callback.success(answer?.response ?: "")
                return true
            }
        }, true)
        client.addMessageRouter(router)
    }

    fun addHandler(handler: Function<String, Response?>) { handlers += handler }

    /** JavaScript that sends the value of the expression [query] to the handlers. */
    fun inject(query: String, onSuccess: String, onFailure: String) =
        "window.$name({request: '' + $query, onSuccess: $onSuccess, onFailure: $onFailure});"

    override fun dispose() {
        client.removeMessageRouter(router)
        router.dispose()
    }

    companion object {
        private val COUNT = AtomicInteger()

        @JvmStatic fun create(browser: JBCefBrowser) = JBCefJSQuery(browser)
    }
}
