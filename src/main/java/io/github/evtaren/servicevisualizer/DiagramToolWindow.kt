/*
 * Declares a file-level logger for this file, keyed to DiagramPanel.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(DiagramPanel::class.java)
