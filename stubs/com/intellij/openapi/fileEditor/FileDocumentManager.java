// Stand-in for the IDE platform's FileDocumentManager: one document per text file, loaded from disk
// on first use; a document is unsaved while its text differs from what was saved or loaded.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final Map<VirtualFile, Document> myDocuments = new ConcurrentHashMap<>();
  private final Map<Document, VirtualFile> myFiles = new ConcurrentHashMap<>();
  private final Map<Document, Long> mySavedStamps = new ConcurrentHashMap<>();

  public static @NotNull FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public @Nullable Document getDocument(@NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid()) return null;
    return myDocuments.computeIfAbsent(file, f -> {
      try {
        // Every non-directory file is read as UTF-8 with only CRLF turned into LF, whereas the
        // platform uses the file's charset, gives null for binary files and converts a lone CR
        // too.
        Document document = new DocumentImpl(new String(f.contentsToByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
        myFiles.put(document, f);
        mySavedStamps.put(document, document.getModificationStamp());
        return document;
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public @Nullable Document getCachedDocument(@NotNull VirtualFile file) {
    return myDocuments.get(file);
  }

  public @Nullable VirtualFile getFile(@NotNull Document document) {
    return myFiles.get(document);
  }

  public boolean isDocumentUnsaved(@NotNull Document document) {
    return !Long.valueOf(document.getModificationStamp()).equals(mySavedStamps.get(document));
  }

  public void saveDocument(@NotNull Document document) {
    VirtualFile file = myFiles.get(document);
    if (file == null || !isDocumentUnsaved(document)) return;
    try {
      // The file is saved with LF breaks in UTF-8, not with its own line separators and charset as
      // the platform does.
      Files.writeString(Path.of(file.getPath()), document.getText(), StandardCharsets.UTF_8);
      mySavedStamps.put(document, document.getModificationStamp());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public Document @NotNull [] getUnsavedDocuments() {
    return myDocuments.values().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
  }

  public void saveAllDocuments() {
    myDocuments.values().forEach(this::saveDocument);
  }
}
