/*
 * Runs a small HTTP server on a port the OS picks and hands requests to handle, which serves
 * models from the current DiagramService snapshot and everything else from the viewer's bundled
 * resources. A missing model gets a 404, or a 422 carrying the reason when the project or its repo
 * failed to convert. Every response leaves through send, which sets the content type and no-cache
 * and closes the exchange. Construction starts the server, and dispose stops it at once.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.concurrency.AppExecutorUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Serves the viewer and, next to it, the models it renders as static files, on a loopback
 * port chosen by the OS; the data is read from the [DiagramService] snapshot on every request.
 */
class ViewerServer(private val diagrams: DiagramService) : Disposable {
    /**
     * Port 0 lets the OS choose a free port; binding to loopback keeps the server off other hosts.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        .apply {
            // Requests run on the shared application pool rather than on the server's own thread.
            executor = AppExecutorUtil.getAppExecutorService()
            // Every path reaches handle, and `use` closes the exchange even when handle throws.
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }

    /** `http://127.0.0.1:<port>/` */
    val base = "http://127.0.0.1:${http.address.port}/"

    /** The page that explains why no diagram is shown. */
    val statusUrl get() = "${base}status.html"

    /** The viewer URL for the diagram with the given JSON name. */
    fun modelUrl(name: String) = base + "?model=" + URLEncoder.encode(name, StandardCharsets.UTF_8)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        // The snapshot is read once, so every branch of this request sees the same data; it is
        // null until the first conversion ends.
        val snap = diagrams.snapshot
        when {
            // Before any snapshot exists the viewer gets an empty index.
            path == "/models/index.json" -> send(ex, 200, JSON, snap?.indexJson ?: "[]")
            path.startsWith("/models/") && path.endsWith(".json") -> {
                // "/models/shop.json" gives the name "shop".
                val name = path.removePrefix("/models/").removeSuffix(".json")
                val model = snap?.models?.get(name)
                when {
                    model != null -> send(ex, 200, JSON, model)
                    // A project-wide problem explains any missing model, so 422 takes the place of
                    // 404.
                    snap?.problem != null -> send(ex, 422, TEXT, snap.problem)
                    else -> {
                        // The name maps to a repo only if DiagramService knows it; that repo's
                        // build error then becomes a 422 body.
                        val err = diagrams.knownRepo(name)?.let { snap?.errors?.get(it) }
                        send(ex, if (err != null) 422 else 404, TEXT, err ?: "No diagram named '$name' in this project")
                    }
                }
            }
            path == "/status.html" -> send(ex, 200, HTML, statusPage(snap))
            else -> resource(ex, if (path == "/") "/index.html" else path)
        }
    }

    private fun resource(ex: HttpExchange, path: String) {
        // Rejecting ".." keeps lookups from climbing above the viewer resource folder.
        if (".." in path) return send(ex, 404, TEXT, "not found")
        val bytes = javaClass.getResourceAsStream("/service-visualizer/viewer" + path)
            ?.use { it.readBytes() }
        // The content type comes from the extension: "app.js" gives JavaScript, and a path with no
        // dot gives "" and falls back to octet-stream.
        if (bytes != null) send(ex, 200, TYPES[path.substringAfterLast('.', "")] ?: "application/octet-stream", bytes)
        else send(ex, 404, TEXT, "not found")
    }

    private fun statusPage(snap: DiagramService.Snapshot?): String {
        // Order matters: still converting, then a project problem, then per-repo errors, and only
        // then the "no diagrams" message.
        val (title, text) = when {
            snap == null -> "Converting…" to "Reading the diagrams of this project."
            snap.problem != null -> "Cannot show diagrams" to snap.problem
            snap.errors.isNotEmpty() -> "Diagrams do not build" to
                snap.errors.entries.joinToString("\n\n") { (repo, e) -> "$repo: $e" }
            else -> "No diagrams in this project" to
                "Diagrams are LikeC4 files in docs/architecture/*.c4 (of the project or of a repo folder inside it). " +
                "The service-diagram skill of service-visualizer writes them."
        }
        // trimMargin cuts each line up to its "|", and title and text are escaped because they may
        // hold error text.
        return """<!doctype html><meta charset="utf-8"><title>${esc(title)}</title>
            |<style>body{margin:0;padding:32px;background:#0b1120;color:#e2e8f0;font:14px -apple-system,BlinkMacSystemFont,"Segoe UI",sans-serif}
            |h1{font-size:18px;font-weight:600}pre{white-space:pre-wrap;color:#94a3b8;font:13px ui-monospace,Menlo,monospace}</style>
            |<h1>${esc(title)}</h1><pre>${esc(text)}</pre>""".trimMargin()
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) =
        send(ex, status, type, body.toByteArray(StandardCharsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        LOG.debug { "${ex.requestURI} -> $status" }
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-cache")
        // The exact byte length is sent; an empty body gives 0, which HttpExchange treats as
        // chunked, and closing the stream ends it.
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /**
     * Zero delay stops the server without waiting for open exchanges.
     */
    override fun dispose() = http.stop(0)

    private companion object {
        val LOG = Logger.getInstance(ViewerServer::class.java)
        const val JSON = "application/json; charset=utf-8"
        const val TEXT = "text/plain; charset=utf-8"
        const val HTML = "text/html; charset=utf-8"
        val TYPES = mapOf(
            "html" to HTML, "js" to "text/javascript; charset=utf-8",
            "css" to "text/css; charset=utf-8", "json" to JSON,
            "svg" to "image/svg+xml", "png" to "image/png",
            "woff2" to "font/woff2", "ico" to "image/x-icon",
        )

        // "&" is replaced first so that the "&" of "&lt;" and "&gt;" is not escaped again.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
