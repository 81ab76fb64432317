/*
 * Records one result of checking code against the model, naming the service, the kind of problem,
 * short and long text, and the source position when known.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.vfs.VirtualFile

/**
 * One mismatch between the code and the model, or a spot that could not be checked.
 * [file] and [offset] locate it in the source (null when unknown); [detail] explains [text] at length.
 */
data class Finding(
    val service: String,
    val kind: Kind,
    val text: String,
    val detail: String,
    val file: VirtualFile?,
    val offset: Int,
) {
    /**
     * Each kind carries the title shown for it.
     */
    enum class Kind(val title: String) {
        NOT_ON_DIAGRAM("Not on the diagram"),
        ENDPOINT("Endpoint not on the diagram"),
        MISSING_SOURCE("Source not found"),
        NOT_ANALYSED("Code not analysed"),
    }
}
