// Stand-in for the IDE platform's PsiManager: the PSI of a project's files, by the parser definition of
// each file type's language (plain text for a file of none), from the text of the file's document when it has one.
package com.intellij.psi;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, PsiFile> myFiles = new ConcurrentHashMap<>();

  public PsiManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiManager getInstance(@NotNull Project project) {
    return project.getService(PsiManager.class);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** The file's PSI; made again when the file's text has changed since. */
  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    PsiFile psiFile = myFiles.get(file);
    CharSequence text = text(file);
    if (psiFile != null && psiFile.getViewProvider().getContents().toString().contentEquals(text)) return psiFile;
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFile(file);
    ParserDefinition definition = fileType instanceof LanguageFileType languageFileType
                                  ? LanguageParserDefinitions.INSTANCE.forLanguage(languageFileType.getLanguage()) : null;
    // a file of no language is plain text
    FileViewProvider viewProvider = new FileViewProvider(this, file, text);
    // A changed text gives a new PsiFile here; the platform reparses and keeps the same PSI
    // object.
    psiFile = definition == null ? new PsiPlainTextFileImpl(viewProvider) : definition.createFile(viewProvider);
    myFiles.put(file, psiFile);
    return psiFile;
  }

  /** The text of the file's document, if it has one, else of the file on disk. */
  private static CharSequence text(VirtualFile file) {
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) return document.getImmutableCharSequence();
    try {
      // Always UTF-8 here, where the platform uses the file's charset.
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The file's PSI made so far, if any. */
  public @Nullable PsiFile getCachedFile(@NotNull VirtualFile file) {
    return myFiles.get(file);
  }
}
