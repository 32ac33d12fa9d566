// Stand-in for the IDE platform's VirtualFileManager.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicLong;

/** As a modification tracker: the count of files the file system stand-in has come to see. */
public final class VirtualFileManager implements ModificationTracker {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();
  static final AtomicLong ourStructureModifications = new AtomicLong();

  /** Grows each time the file system stand-in sees a file it had not seen. */
  public static final ModificationTracker VFS_STRUCTURE_MODIFICATIONS = ourStructureModifications::get;

  public static @NotNull VirtualFileManager getInstance() {
    return INSTANCE;
  }

  /**
   * Counts no content changes, where the platform's count includes them.
   */
  @Override
  public long getModificationCount() {
    return ourStructureModifications.get();
  }

  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);
}
