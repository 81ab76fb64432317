/*
 * Compares a service's diagram model, read as JSON, with the code units found for it and returns a
 * flat list of findings. run first gathers the service object, groups and nodes, and keeps those
 * whose source field yields entries. It then checks every unit for covering elements and checks
 * each covered unit's endpoints against the text of those elements and their links. Last, it
 * reports source entries that resolve to nothing, located in the C4 files.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Checks the diagram model against the code, in both directions.
 *
 *  - MISSING_SOURCE  — a source entry recorded on a diagram element resolves to no file.
 *  - NOT_ON_DIAGRAM  — a code unit whose file no element's sources cover.
 *  - ENDPOINT        — a covered code unit has an endpoint whose path is not mentioned
 *                      by the covering elements or the links touching them.
 */
object CodeCheck {
    fun run(
        service: String,
        model: JsonObject,
        index: SourceIndex,
        units: List<CodeUnit>,
        c4: List<VirtualFile>,
    ): List<Finding> {
        val elements = listOfNotNull(model.getAsJsonObject("service")) +
            array(model, "groups") + array(model, "nodes")
        // Elements without source entries are dropped here, so they can neither cover a unit nor
        // be reported under MISSING_SOURCE.
        val sources = elements.associateWith { SourceIndex.entries(it.str("source")) }
            .filterValues { it.isNotEmpty() }
        val links = array(model, "links")

        val out = mutableListOf<Finding>()
        for (u in units) {
            // Throws if the surrounding progress task was cancelled, so a long scan stops between
            // units.
            ProgressManager.checkCanceled()
            // A unit may be covered by several elements, and all of them feed the endpoint check
            // below.
            val covering = sources.filter { (_, entries) -> index.covers(entries, u.file) }.keys
            val role = u.roles.joinToString(", ") { it.text }
            if (covering.isEmpty()) {
                out += Finding(
                    service, Finding.Kind.NOT_ON_DIAGRAM, u.name.substringAfterLast('.'),
                    "$role · ${u.file.relative(index)} is in no element's source", u.file, u.offset,
                )
                continue
            }
            // Units without endpoints only need coverage, so building the link text is skipped.
            if (u.endpoints.isEmpty()) continue
            val ids = covering.map { it.str("id") }.toSet()
            // Text of the covering elements plus every link that touches one of them.
            val text = (covering.flatMap { it.texts() } +
                links.filter { ids.contains(it.str("from")) || ids.contains(it.str("to")) }
                    .flatMap { it.texts() }).joinToString("\n")
            // Elements without a label are named by id, so a node with id api and an empty label
            // shows as api.
            val where = covering.joinToString(", ") { it.str("label").ifEmpty { it.str("id") } }
            for (e in u.endpoints) {
                if (mentions(text, e.path)) continue
                out += Finding(
                    service, Finding.Kind.ENDPOINT, "${e.method} ${e.path}",
                    "${u.name.substringAfterLast('.')} · not mentioned by $where", u.file, e.offset,
                )
            }
        }

        // Text of each C4 file, preferring the open document over the file on disk; used to
        // locate where an unresolvable source entry is written.
        val texts = c4.associateWith { f ->
            FileDocumentManager.getInstance().getCachedDocument(f)?.text ?: VfsUtilCore.loadText(f)
        }
        for ((el, entries) in sources) for (entry in entries) {
            if (index.resolve(entry).isNotEmpty()) continue
            // Only the first C4 file and the first occurrence count; if no text contains the
            // entry, the finding gets no file and offset 0.
            val at = texts.firstNotNullOfOrNull { (f, t) -> t.indexOf(entry).takeIf { it >= 0 }?.let { f to it } }
            out += Finding(
                service, Finding.Kind.MISSING_SOURCE, entry,
                "source of ${el.str("label").ifEmpty { el.str("id") }}",
                at?.first, at?.second ?: 0,
            )
        }
        return out
    }

    /** A path is mentioned if the text contains it, or else contains its last non-empty,
     *  non-placeholder segment as a whole word. A path without such a segment counts as mentioned. */
    fun mentions(text: String, path: String): Boolean {
        // Example: path /orders/{id} matches text containing GET /Orders/{ID}, since case is
        // ignored.
        if (text.contains(path, ignoreCase = true)) return true
        // For /orders/{id} the token is orders; for / or /{id} no token exists, so the endpoint is
        // treated as mentioned.
        val token = path.split('/').lastOrNull { it.isNotEmpty() && !it.startsWith("{") } ?: return true
        // The token is escaped, and the lookarounds reject matches inside longer names: orders
        // matches "orders list" but not "preorders" or "orders-v2".
        return Regex("(?<![\\w.-])${Regex.escape(token)}(?![\\w-])", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    /** Every free-text field of a model object: label, summary, description,
     *  and the flattened details/ops entries. */
    private fun JsonObject.texts(): List<String> =
        listOf("label", "summary", "description").map { str(it) } +
            listOf("details", "ops").mapNotNull { get(it) }.flatMap {
                // A details or ops array gives one string per entry; objects and nested arrays
                // contribute their JSON text.
                if (it is JsonArray) it.map { e -> flat(e) } else listOf(flat(it))
            }

    private fun flat(e: JsonElement): String = if (e.isJsonPrimitive) e.asString else e.toString()

    /**
     * Falls back to the absolute path when the file is not under the index root.
     */
    private fun VirtualFile.relative(index: SourceIndex): String =
        VfsUtilCore.getRelativePath(this, index.root) ?: path

    /**
     * Absent or non-primitive values read as an empty string, so callers compare and join without
     * null checks.
     */
    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    /**
     * Missing keys, non-arrays and non-object members all yield nothing rather than failing.
     */
    private fun array(of: JsonObject, key: String) =
        (of[key] as? JsonArray)?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
}
