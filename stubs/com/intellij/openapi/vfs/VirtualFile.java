// Stand-in for the IDE platform's VirtualFile: a file or folder as the IDE sees it.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public abstract class VirtualFile extends UserDataHolderBase {
  public abstract @NotNull String getName();

  /** The path with '/' separators. */
  public abstract @NotNull String getPath();

  public abstract boolean isDirectory();

  public abstract @Nullable VirtualFile getParent();

  public abstract VirtualFile @NotNull [] getChildren();

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  /** A number that grows each time the IDE sees the file change. */
  public abstract long getModificationStamp();

  public abstract boolean isValid();

  /** The file's modification time on disk. */
  public abstract long getTimeStamp();

  public abstract @NotNull VirtualFileSystem getFileSystem();

  public boolean isInLocalFileSystem() {
    return getFileSystem() instanceof LocalFileSystem;
  }

  /**
   * Gives the path unchanged, where the platform resolves symbolic links.
   */
  public @Nullable String getCanonicalPath() {
    return getPath();
  }

  public @NotNull FileType getFileType() {
    FileType type = FileTypeManager.getInstance().getFileTypeByFile(this);
    return type != null ? type : UnknownFileType.INSTANCE;
  }

  public @NotNull String getNameWithoutExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? getName() : getName().substring(0, dot);
  }

  public @Nullable String getExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? null : getName().substring(dot + 1);
  }

  /** The line separator of the file's text on disk, or null when it has none or can't be read. */
  public @Nullable String getDetectedLineSeparator() {
    // Reads the file as UTF-8 on each call, where the platform keeps what loading its text found.
    if (isDirectory()) return null;
    try {
      String text = new String(contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8);
      int lf = text.indexOf('\n');
      if (lf < 0) return text.indexOf('\r') < 0 ? null : "\r";
      return lf > 0 && text.charAt(lf - 1) == '\r' ? "\r\n" : "\n";
    }
    catch (IOException e) {
      return null;
    }
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }

  /** Brings what the IDE knows of the file (and of what is below it) up to the disk, telling VFS_CHANGES. */
  public void refresh(boolean asynchronous, boolean recursive) {
  }
}
