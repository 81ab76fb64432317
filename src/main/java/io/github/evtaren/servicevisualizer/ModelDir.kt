package io.github.evtaren.servicevisualizer

import com.intellij.openapi.vfs.VirtualFile

/**
 * A directory holding model files, with the name of the repository it belongs to.
 */
data class ModelDir(val repo: String, val dir: VirtualFile)
