package io.github.evtaren.servicevisualizer

import com.intellij.openapi.vfs.VirtualFile

/** Единица кода: имя, место в файле, роли и эндпоинты. */
data class CodeUnit(
    val name: String,
    val file: VirtualFile,
    val offset: Int,
    val roles: Set<Role>,
    val endpoints: List<Endpoint> = emptyList(),
)
