/*
 * Holds immutable viewer settings: model text, optional titles, the list of flows with one
 * optional selected flow, a level, and three display toggles.
 */
package io.github.evtaren.servicevisualizer

class ViewerState(
    val model: String = "",
    val title: String? = null,
    val subtitle: String? = null,
    val flows: List<Flow> = emptyList(),
    val flow: String? = null,
    val level: Int = 1,
    val modules: Boolean = false,
    val legend: Boolean = false,
    val map: Boolean = false,
) {
    /**
     * Each flow has an id, a label, an optional color, a dead flag and a step count, all
     * defaulting to empty or zero.
     */
    class Flow(val id: String = "", val label: String = "", val color: String? = null,
               val dead: Boolean = false, val steps: Int = 0)
}
