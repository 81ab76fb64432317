/*
 * Lists the three orders for flow lists, each with an id and a label.
 */
package io.github.evtaren.servicevisualizer

/** Order of the flow lists. [id] identifies the option; [title] is its display name. */
enum class FlowSort(val id: String, val title: String) {
    NAME("name", "Alphabetical (A\u2013Z)"),
    SIZE("size", "Largest first (most steps)"),
    MODEL("model", "As in the .c4 file"),
}
