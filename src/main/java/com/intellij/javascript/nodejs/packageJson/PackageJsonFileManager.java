/*
 * Keeps the set of package.json files under the guessed project folder, skipping node_modules and
 * .git, and publishes what changes. The set is first scanned on the first getValidPackageJsonFiles
 * call, and VFS events are ignored until then. After that, each event batch that is not only edits
 * of other files triggers a full rescan. The new set is compared with the old one to send CREATED,
 * CHANGED and DELETED events on CHANGES_TOPIC.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The package.json files of the project outside node_modules, kept up to date from file changes, which it
 * tells {@link #CHANGES_TOPIC}.
 */
@Service(Service.Level.PROJECT)
public final class PackageJsonFileManager implements Disposable {
  public static final Topic<PackageJsonChangesListener> CHANGES_TOPIC = new Topic<>("package.json changes", PackageJsonChangesListener.class);

  private final Project myProject;
  /**
   * Null until the first scan. Volatile, so a set stored by update or the getter is seen whole by
   * other threads; the set is replaced, never changed.
   */
  private volatile Set<VirtualFile> myFiles;

  public PackageJsonFileManager(@NotNull Project project) {
    myProject = project;
    // connect(this) ties the subscription to this service's disposal, so the listener stops when
    // the service is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        // Before the first read there is no old set to compare with, so events are dropped; the
        // later first scan sees the current state.
        if (myFiles != null) update(events);
      }
    });
  }

  public static @NotNull PackageJsonFileManager getInstance(@NotNull Project project) {
    return project.getService(PackageJsonFileManager.class);
  }

  public @NotNull Set<VirtualFile> getValidPackageJsonFiles() {
    Set<VirtualFile> files = myFiles;
    // Two threads may both see null and scan; each stores a complete set, so whichever write lands
    // last is kept.
    if (files == null) myFiles = files = scan();
    return files;
  }

  /**
   * Synchronized so that two event batches cannot interleave their old-versus-new comparisons.
   */
  private synchronized void update(List<? extends VFileEvent> vfsEvents) {
    // edits of other files leave the set as it is: no walk of the project for them
    if (vfsEvents.stream().allMatch(e -> e instanceof VFileContentChangeEvent && !e.getPath().endsWith("/package.json"))) return;
    Set<VirtualFile> old = myFiles;
    // A rescan, rather than applying the events one by one, also finds package.json files inside
    // created or moved folders.
    Set<VirtualFile> now = scan();
    myFiles = now;
    List<PackageJsonChangeEvent> events = new ArrayList<>();
    // Events are ordered: created files first, then content changes, then deletions.
    for (VirtualFile file : now) {
      if (!old.contains(file)) events.add(new PackageJsonChangeEvent(file, PackageJsonEventType.CREATED));
    }
    for (VFileEvent event : vfsEvents) {
      if (event instanceof VFileContentChangeEvent && now.contains(event.getFile())) {
        events.add(new PackageJsonChangeEvent(event.getFile(), PackageJsonEventType.CHANGED));
      }
    }
    for (VirtualFile file : old) {
      if (!now.contains(file)) events.add(new PackageJsonChangeEvent(file, PackageJsonEventType.DELETED));
    }
    // Listeners run synchronously on the thread delivering the VFS batch, and only when at least
    // one event exists.
    if (!events.isEmpty()) myProject.getMessageBus().syncPublisher(CHANGES_TOPIC).onChange(events);
  }

  private Set<VirtualFile> scan() {
    Set<VirtualFile> result = new LinkedHashSet<>();
    // With no guessable project folder the set is empty, so the next update reports every known
    // file as DELETED.
    VirtualFile dir = ProjectUtil.guessProjectDir(myProject);
    if (dir != null) collect(dir, result);
    // LinkedHashSet keeps the walk order, which fixes the order of CREATED and DELETED events.
    return Collections.unmodifiableSet(result);
  }

  private static void collect(VirtualFile dir, Set<VirtualFile> result) {
    // The walk is depth-first, and exclusions match folder names at any depth, so nested
    // node_modules and .git folders are skipped too.
    for (VirtualFile child : dir.getChildren()) {
      if (!child.isDirectory()) {
        if (child.getName().equals("package.json")) result.add(child);
      }
      else if (!child.getName().equals("node_modules") && !child.getName().equals(".git")) {
        collect(child, result);
      }
    }
  }

  @Override
  public void dispose() {
  }

  /**
   * Whether a file entered the set, had its content edited while in it, or left the set.
   */
  public enum PackageJsonEventType {CREATED, CHANGED, DELETED}

  /**
   * An immutable pairing of a file with what happened to it.
   */
  public static final class PackageJsonChangeEvent {
    private final VirtualFile myFile;
    private final PackageJsonEventType myType;

    public PackageJsonChangeEvent(@NotNull VirtualFile file, @NotNull PackageJsonEventType type) {
      myFile = file;
      myType = type;
    }

    public @NotNull VirtualFile getFile() {
      return myFile;
    }

    public @NotNull PackageJsonEventType getType() {
      return myType;
    }
  }

  @FunctionalInterface
  public interface PackageJsonChangesListener {
    void onChange(@NotNull List<PackageJsonChangeEvent> events);
  }
}
