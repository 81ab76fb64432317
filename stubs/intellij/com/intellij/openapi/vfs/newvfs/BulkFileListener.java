/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;

/** Hears the changes that a refresh of the file system found. */
public interface BulkFileListener {
    default void after(List<? extends VFileEvent> events) {
    }
}
