// Stand-in for the IDE platform's GistManager: gists keep the data of each file and project in the
// externalizer's form, made again when the file's modification stamp has moved.
package com.intellij.util.gist;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

import java.io.*;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GistManager {
  private static final GistManager INSTANCE = new GistManager();

  public static @NotNull GistManager getInstance() {
    return INSTANCE;
  }

  public <Data> @NotNull VirtualFileGist<Data> newVirtualFileGist(@NotNull String id, int version, @NotNull DataExternalizer<Data> externalizer,
                                                                  @NotNull VirtualFileGist.GistCalculator<Data> calculator) {
    // Id and version are ignored and data stays in memory only, unlike the platform, which stores
    // gists on disk and recalculates them when the version changes.
    Map<List<Object>, Object[]> stored = new ConcurrentHashMap<>();
    return (project, file) -> {
      List<Object> key = project == null ? List.of(file) : List.of(project, file);
      Object[] entry = stored.get(key);
      try {
        if (entry == null || (long)entry[0] != file.getModificationStamp()) {
          long stamp = file.getModificationStamp();
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          externalizer.save(new DataOutputStream(bytes), calculator.calcData(project, file));
          stored.put(key, entry = new Object[]{stamp, bytes.toByteArray()});
        }
        return externalizer.read(new DataInputStream(new ByteArrayInputStream((byte[])entry[1])));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    };
  }
}
