package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Replaces the text between two 1-based positions of an open file.
 */
public class TypeScriptChangeRequestArgs extends TypeScriptFileLocationRequestArgs {
  public int endLine;
  public int endOffset;
  public String insertString;

  /**
   * Replaces the whole text the service has, which was [oldLength] characters in [oldLineCount] lines, the last one
   * starting at [oldLastLineStart], with [text].
   */
  public static @NotNull TypeScriptChangeRequestArgs build(@NotNull VirtualFile file, @NotNull CharSequence text,
                                                           long oldLength, int oldLineCount, int oldLastLineStart) {
    TypeScriptChangeRequestArgs args = new TypeScriptChangeRequestArgs();
    // The service knows the file by its normalized path, so the same form is sent here.
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));
    args.line = 1;
    args.offset = 1;
    args.endLine = Math.max(oldLineCount, 1);
    args.endOffset = (int)(oldLength - oldLastLineStart) + 1;
    args.insertString = text.toString();
    return args;
  }
}
