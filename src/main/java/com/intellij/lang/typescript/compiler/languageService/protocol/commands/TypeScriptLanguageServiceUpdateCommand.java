/*
 * A command named "applyChangedToOpenFiles" that sends changed files with their timestamps, plus
 * the document content of files with unsaved edits. Both maps are kept by reference, exactly as
 * the caller passed them.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptLanguageServiceUpdateCommand implements JSLanguageServiceCommand {
  @NotNull public final Map<VirtualFile, Document> myUnsavedFilesContent;
  @NotNull public final Map<VirtualFile, Long> myChangedFilesToTimeStamp;

  public TypeScriptLanguageServiceUpdateCommand(@NotNull Map<VirtualFile, Long> changedFilesToTimeStamp,
                                                @NotNull Map<VirtualFile, Document> unsavedFilesContent) {
    // Every file with unsaved content must also appear in the timestamp map. A violation is only
    // logged as an error, and construction still completes with the maps as given.
    if (!changedFilesToTimeStamp.keySet().containsAll(unsavedFilesContent.keySet())) {
      Logger.getInstance(TypeScriptLanguageServiceUpdateCommand.class).
        error(new IllegalArgumentException("changedFilesToTimestamp contains not all files: changedFilesToTimeStamp=" + changedFilesToTimeStamp.keySet() +
                                           ", unsavedFilesContent=" + unsavedFilesContent.keySet()));
    }
    myUnsavedFilesContent = unsavedFilesContent;
    myChangedFilesToTimeStamp = changedFilesToTimeStamp;
  }

  @NotNull
  @Override
  public String getCommand() {
    return "applyChangedToOpenFiles";
  }

  @Override
  public String toString() {
    return "TypeScriptLanguageServiceUpdateCommand{" +
           "myUnsavedFilesContent=" + myUnsavedFilesContent +
           ", myChangedFilesToTimeStamp=" + myChangedFilesToTimeStamp +
           '}';
  }
}
