// Stand-in for the IDE platform's LocalFileSystem: files on disk, over java.nio.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();
  private static final AtomicLong ourStamps = new AtomicLong();
  private final Map<Path, VirtualFile> myFiles = new ConcurrentHashMap<>();

  public static @NotNull LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
    Path normalized = path.toAbsolutePath().normalize();
    if (!Files.exists(normalized)) return null;
    return myFiles.computeIfAbsent(normalized, p -> new LocalFile());
  }

  private static final class LocalFile extends VirtualFile {
    private final long myStamp = ourStamps.incrementAndGet();

    @Override
    public long getModificationStamp() {
      return myStamp;
    }
  }
}
