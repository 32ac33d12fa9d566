// Stand-in for the IDE platform's LocalFileSystem: files on disk, over java.nio, one VirtualFile per path.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public final class LocalFileSystem extends VirtualFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();
  private static final AtomicLong ourStamps = new AtomicLong();
  private final Map<Path, VirtualFile> myFiles = new ConcurrentHashMap<>();

  public static @NotNull LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
    Path normalized = path.toAbsolutePath().normalize();
    if (!Files.exists(normalized)) return null;
    return myFiles.computeIfAbsent(normalized, p -> {
      VirtualFileManager.ourStructureModifications.incrementAndGet();
      return new LocalFile(p);
    });
  }

  @Override
  public @Nullable Path getNioPath(@NotNull VirtualFile file) {
    return file instanceof LocalFile local ? local.myPath : null;
  }

  @Override
  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return findFileByNioFile(Path.of(path));
  }

  /** The stand-in reads the disk on each call, so it has nothing to refresh first. */
  public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  private final class LocalFile extends VirtualFile implements VirtualFileWithId {
    private final Path myPath;
    private long myStamp = ourStamps.incrementAndGet();
    private final int myId = (int)myStamp;
    private long myDiskStamp;

    private LocalFile(Path path) {
      myPath = path;
      myDiskStamp = getTimeStamp() ^ size();
    }

    @Override
    public @NotNull String getName() {
      Path name = myPath.getFileName();
      return name == null ? myPath.toString() : name.toString();
    }

    @Override
    public @NotNull String getPath() {
      return myPath.toString().replace('\\', '/');
    }

    @Override
    public boolean isDirectory() {
      return Files.isDirectory(myPath);
    }

    @Override
    public @Nullable VirtualFile getParent() {
      Path parent = myPath.getParent();
      return parent == null ? null : findFileByNioFile(parent);
    }

    /**
     * Lists the disk on each call, so new children show up without a refresh, unlike the platform,
     * which returns the children it has cached.
     */
    @Override
    public VirtualFile @NotNull [] getChildren() {
      if (!isDirectory()) return new VirtualFile[0];
      myLoadedChildren.computeIfAbsent(myPath, LocalFileSystem::listing);
      try (Stream<Path> children = Files.list(myPath)) {
        return children.sorted().map(LocalFileSystem.this::findFileByNioFile).toArray(VirtualFile[]::new);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public byte @NotNull [] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myPath);
    }

    /**
     * Here the stamp moves as soon as the file's time or size on disk does, with no refresh,
     * unlike the platform, whose stamp changes only once the IDE sees the change, such as through
     * a refresh.
     */
    @Override
    public synchronized long getModificationStamp() {
      long disk = getTimeStamp() ^ size();
      if (disk != myDiskStamp) {
        myDiskStamp = disk;
        myStamp = ourStamps.incrementAndGet();
      }
      return myStamp;
    }

    /** The stamp moves when the file's time or size on disk does. */
    private long size() {
      try {
        return Files.isRegularFile(myPath) ? Files.size(myPath) << 40 : 0;
      }
      catch (IOException e) {
        return 0;
      }
    }

    /**
     * Asks the disk on each call, unlike the platform, where a deleted file stays valid until a
     * refresh notices it.
     */
    @Override
    public boolean isValid() {
      return Files.exists(myPath);
    }

    @Override
    public long getTimeStamp() {
      try {
        return Files.getLastModifiedTime(myPath).toMillis();
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public @NotNull VirtualFileSystem getFileSystem() {
      return LocalFileSystem.this;
    }

    @Override
    public int getId() {
      return myId;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive) {
      List<VFileEvent> events = new ArrayList<>();
      collectChanges(isDirectory() ? myPath : myPath.getParent(), recursive, events);
      if (!events.isEmpty()) ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
    }
  }

  /** Children read so far, by folder: name to modification time (-1 for a folder), as a refresh compares them. */
  private final Map<Path, Map<String, Long>> myLoadedChildren = new ConcurrentHashMap<>();

  private static Map<String, Long> listing(Path dir) {
    Map<String, Long> result = new HashMap<>();
    try (Stream<Path> children = Files.list(dir)) {
      children.forEach(p -> result.put(p.getFileName().toString(), Files.isDirectory(p) ? -1L : p.toFile().lastModified()));
    }
    catch (IOException ignored) {
    }
    return result;
  }

  private void collectChanges(Path dir, boolean recursive, List<VFileEvent> events) {
    Map<String, Long> old = myLoadedChildren.get(dir);
    VirtualFile parent = findFileByNioFile(dir);
    if (old == null || parent == null) return;
    Map<String, Long> now = listing(dir);
    myLoadedChildren.put(dir, now);
    old.forEach((name, time) -> {
      if (now.containsKey(name)) return;
      Path path = dir.resolve(name);
      VirtualFile file = myFiles.remove(path);
      VirtualFile gone = file != null ? file : new LocalFile(path);
      myLoadedChildren.keySet().removeIf(p -> p.startsWith(path));
      events.add(new VFileDeleteEvent(gone));
      myListeners.forEach(listener -> listener.fileDeleted(new VirtualFileEvent(gone)));
      VirtualFileManager.ourStructureModifications.incrementAndGet();
    });
    now.forEach((name, time) -> {
      Long was = old.get(name);
      if (was == null) {
        events.add(new VFileCreateEvent(parent, name));
        myListeners.forEach(listener -> listener.fileCreated(new VirtualFileEvent(findFileByNioFile(dir.resolve(name)))));
        VirtualFileManager.ourStructureModifications.incrementAndGet();
      }
      else if (time != -1 && !time.equals(was)) events.add(new VFileContentChangeEvent(findFileByNioFile(dir.resolve(name))));
      else if (time == -1 && recursive) collectChanges(dir.resolve(name), true, events);
    });
  }

  private final java.util.List<VirtualFileListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addVirtualFileListener(@NotNull VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(@NotNull VirtualFileListener listener) {
    myListeners.remove(listener);
  }
}
