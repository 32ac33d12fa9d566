/*
 * A fire-and-forget "open" command that tells the service a file was opened. The request arguments
 * carry the file's normalized path, its text when given, a project file name and a script kind.
 * The timestamp, length, line count and last-line start offset are kept only on this object for
 * callers and are not part of the arguments. The presentable text shows the file path relative to
 * the project.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptOpenEditorCommand extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> {
  public static final String COMMAND_OPEN = "open";
  @NotNull
  private final VirtualFile myFile;
  /**
   * These values are not placed in the serialized arguments; callers read them only through the
   * getters.
   */
  private final long myTimestamp;
  private final long myContentLength;
  private final int myLastLineStartOffset;
  private final int myLineCount;

  public long getTimestamp() {
    return myTimestamp;
  }

  public long getContentLength() {
    return myContentLength;
  }

  public int getLineCount() {
    return myLineCount;
  }

  public int getLastLineStartOffset() {
    return myLastLineStartOffset;
  }

  public TypeScriptOpenEditorCommand(@NotNull VirtualFile file, long timestamp,
                                     long contentLength, int lineCount, int lastLineStartOffset,
                                     @Nullable CharSequence content,
                                     @Nullable String projectFileName) {
    // Same as the full constructor with a null script kind.
    this(file, timestamp, contentLength, lineCount, lastLineStartOffset, content, projectFileName, null);
  }

  public TypeScriptOpenEditorCommand(@NotNull VirtualFile file, long timestamp,
                                     long contentLength, int lineCount, int lastLineStartOffset,
                                     @Nullable CharSequence content,
                                     @Nullable String projectFileName,
                                     @Nullable String scriptKind) {
    // A null content stays null in the arguments, otherwise it is copied to a String; the path is
    // normalized by TypeScriptCompilerConfigUtil.
    super(COMMAND_OPEN, new TypeScriptOpenRequestArgs(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file), content == null ? null : content.toString(), projectFileName, scriptKind));
    myFile = file;
    myTimestamp = timestamp;
    myContentLength = contentLength;
    myLineCount = lineCount;
    myLastLineStartOffset = lastLineStartOffset;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  @Nullable
  public String getPresentableText(@NotNull final Project project) {
    // notNullize turns a missing relative path into an empty string, so the message always
    // receives an argument.
    final String file = TypeScriptLanguageServiceUtil.getRelativePath(project, LocalFilePath.getPath(this.arguments.file));
    return JavaScriptBundle.message("typescript.language.service.compile.project.open.file", StringUtil.notNullize(file));
  }

  @Override
  public boolean isResponseExpected() {
    return false;
  }
}
