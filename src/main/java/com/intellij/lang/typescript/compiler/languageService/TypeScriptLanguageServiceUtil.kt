package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.Gson
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.lang.javascript.TypeScriptJSXFileType
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptInlayHintsRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.text.SemVer
import java.nio.file.Path

object TypeScriptLanguageServiceUtil {
  /** Whether tests let the service run; outside tests the settings decide. */
  enum class TypeScriptUseServiceState {
    DO_NOT_USE,
    USE_FOR_EVERYTHING,
  }

  /**
   * Read from any thread, hence volatile; tests set it, and it starts as not used.
   */
  @JvmField
  @Volatile
  var ourUseService: TypeScriptUseServiceState = TypeScriptUseServiceState.DO_NOT_USE

  /** A file of TypeScript itself. */
  @JvmField
  val ACCEPTABLE_TS_FILE: Condition<VirtualFile> = Condition { it.fileType == TypeScriptFileType.INSTANCE || it.fileType == TypeScriptJSXFileType.INSTANCE }

  /** A file the service can read: a valid file on the local disk. */
  @JvmField
  val IS_VALID_FILE_FOR_SERVICE: Condition<VirtualFile> = Condition { it.isValid && !it.isDirectory && it.isInLocalFileSystem }

  /**
   * A disposed or default project is refused before its settings are read.
   */
  @JvmStatic
  fun isServiceEnabled(project: Project): Boolean = checkProject(project) && TypeScriptCompilerSettings.getSettings(project).useService()

  /**
   * The default project is the template for new projects and has no files to serve.
   */
  @JvmStatic
  fun checkProject(project: Project): Boolean = !project.isDisposed && !project.isDefault

  @JvmStatic
  fun shouldUseMainFile(settings: TypeScriptCompilerSettings): Boolean = settings.useMainFile()

  /**
   * The Node.js the settings name, "node" meaning the one on the PATH; null when there is none or it is not valid.
   */
  @JvmStatic
  @JvmOverloads
  fun getNodeInterpreter(project: Project, settings: TypeScriptCompilerSettings = TypeScriptCompilerSettings.getSettings(project)): NodeJsInterpreter? {
    val ref = settings.nodeInterpreterRefName
    val interpreter = if (ref == "node") NodeJsLocalInterpreter.findOnPath() else NodeJsLocalInterpreter(ref)
    // validate gives no message only for a usable interpreter; any message gives null, as when
    // none was found.
    return interpreter?.takeIf { it.validate(project) == null }
  }

  /** "major.minor.patch" of a version, or null when it is not one. */
  @JvmStatic
  fun getNormalizedVersionString(version: String?): String? =
    SemVer.parseFromText(version)?.let { "${it.major}.${it.minor}.${it.patch}" }

  /** The tsconfig the settings give the files no other tsconfig takes; the settings here give none. */
  @JvmStatic
  fun getDefaultOptionsConfig(project: Project): VirtualFile? = null

  /**
   * Null whenever the default options config is null.
   */
  @JvmStatic
  fun getDefaultConfig(project: Project): VirtualFile? = getDefaultOptionsConfig(project)

  /**
   * The compiler options of the service options in the settings, for the files no tsconfig takes: "--strict" is
   * strict: true, "--target es2020" is target: "es2020"; the locale is the service's own option.
   */
  @JvmStatic
  fun getDefaultOptions(project: Project): Map<String, Any> {
    // No service options in the settings give an empty map.
    val params = ParametersListUtil.parse(TypeScriptCompilerSettings.getSettings(project).defaultServiceOptions ?: return emptyMap())
    val options = LinkedHashMap<String, Any>()
    // "--strict --target es2020 foo --x" gives strict: true, target: "es2020", x: true. Values
    // stay strings: "--target 5" gives "5". A repeated name keeps its first place and its last
    // value.
    var i = 0
    while (i < params.size) {
      // A word that is not an option name is skipped; i has already moved past it, so the loop
      // cannot stall. "locale" is read but never stored.
      val name = params[i++].takeIf { it.startsWith("--") }?.substring(2) ?: continue
      // A following "--" word is the next option, not a value, so the current one becomes true.
      val value = params.getOrNull(i)?.takeIf { !it.startsWith("--") }
      if (value != null) i++
      if (name != "locale") options[name] = value ?: true
    }
    return options
  }

  /** The service's completion joins the IDE's in TypeScript files. */
  @JvmStatic
  fun getCompletionMergeStrategy(parameters: CompletionParameters, file: PsiFile, context: PsiElement): TypeScriptService.CompletionMergeStrategy =
    if (DialectDetector.isTypeScript(file)) TypeScriptService.CompletionMergeStrategy.MERGE else TypeScriptService.CompletionMergeStrategy.NON

  /**
   * Saves the changed tsconfig files, which the service reads from disk, and highlights the file again; true when
   * there were any.
   */
  @JvmStatic
  fun saveChangedConfigs(file: PsiFile): Boolean {
    val manager = FileDocumentManager.getInstance()
    // Unsaved documents with no file are dropped; "tsconfig.base.json" and "jsconfig.json" match.
    val configs = manager.unsavedDocuments.mapNotNull { manager.getFile(it) }.filter { isConfigName(it.name) }
    // Nothing is saved and nothing restarts when no config is unsaved.
    if (configs.isEmpty()) return false
    JSLanguageService.saveChangedFilesAndRestartHighlighting(file, configs)
    return true
  }

  /**
   * "tsconfig.app.json" matches, "base.tsconfig.json" does not.
   */
  private fun isConfigName(name: String) = name.endsWith(".json") && (name.startsWith("tsconfig") || name.startsWith("jsconfig"))

  /** The path relative to the project folder, when it is inside it. */
  @JvmStatic
  fun getRelativePath(project: Project, path: String?): String? {
    if (path == null) return null
    // A project with no base path gives the path unchanged.
    val base = project.basePath ?: return path
    // Base /p and path /p/src/a.ts give "src/a.ts"; /q/a.ts relativizes to "../q/a.ts" and so
    // stays /q/a.ts.
    return FileUtil.toSystemIndependentName(Path.of(base).relativize(Path.of(path)).toString()).takeIf { !it.startsWith("..") } ?: path
  }

  /** Sets the file and the 1-based line and character of an offset of its document. */
  @JvmStatic
  fun fillFilePosition(args: TypeScriptFileLocationRequestArgs, file: VirtualFile, document: Document, offset: Int) {
    val line = document.getLineNumber(offset)
    args.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file))
    args.line = line + 1
    args.offset = offset - document.getLineStartOffset(line) + 1
  }

  /**
   * Unlike fillFilePosition, start and length are plain 0-based document offsets, not line and
   * column.
   */
  @JvmStatic
  fun fillFileStartLength(project: Project, args: TypeScriptInlayHintsRequestArgs, file: VirtualFile, document: Document, range: TextRange) {
    args.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file))
    args.start = range.startOffset
    args.length = range.length
  }

  /** The range between two 1-based positions of the document, and the element at its start. */
  @JvmStatic
  fun getPsiElementInfo(file: PsiFile, document: Document, start: TypeScriptResponseCommon.Location,
                        end: TypeScriptResponseCommon.Location): JSLanguageServiceUtil.ElementInfo? =
    JSLanguageServiceUtil.getElementInfo(file, document, start.line - 1, start.offset - 1, end.line - 1, end.offset - 1)

  /** The body of the answer, as the given class. */
  @JvmStatic
  fun <T> deserialize(gson: Gson, answer: JSLanguageServiceAnswer, type: Class<T>): T? =
    answer.element.get("body")?.let { gson.fromJson(it, type) }

}
