package io.github.evtaren.servicevisualizer

/** Эндпоинт: метод, путь и смещение в файле. */
data class Endpoint(
    val method: String,
    val path: String,
    val offset: Int,
)
