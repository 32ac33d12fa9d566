// Stand-in for the IDE platform's BulkFileListener: told of the file changes a refresh found.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface BulkFileListener {
  default void after(@NotNull List<? extends VFileEvent> events) {
  }
}
