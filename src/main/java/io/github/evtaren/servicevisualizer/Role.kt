/*
 * Pairs each inbound or outbound HTTP or JMS connection, database access and timer with a readable
 * label.
 */
package io.github.evtaren.servicevisualizer

// The roles a service part can play, with their display text.
enum class Role(val text: String) {
    HTTP_IN("HTTP endpoints"),
    JMS_IN("JMS listener"),
    JMS_OUT("JMS sender"),
    HTTP_OUT("HTTP client"),
    SQL("database access"),
    SCHEDULE("timer")
}
