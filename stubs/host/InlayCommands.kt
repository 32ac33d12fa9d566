// The host program's commands for inlay hints: the editor's inlays after the IDE's declarative hints pass, or after
// the TypeScript service's hints are asked for.
package host

import com.intellij.codeInsight.hints.declarative.EndOfLinePosition
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService.RenderHintsRequestState
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * S13: inlays <file> [no-service]: opens the file and prints the inlays of the declarative providers, such as enum
 * values; those stand back where the TypeScript service gives the hints, unless no-service turns it off.
 */
fun printDeclarativeInlays(project: Project, args: List<String>) {
  if (args.getOrNull(1) == "no-service") TypeScriptCompilerSettings.getSettings(project).setUseService(false)
  val editor = FileEditorManager.getInstance(project).openFile(projectFile(project, args[0])).editor
  DeclarativeInlayHintsPass(psiFile(project, args[0]), editor).collectAndApply()
  printInlays(editor)
}

/** S8: asks for the hints of the file's editor as scrolling does, and prints the inlays once they are applied. */
fun printServiceInlays(project: Project, file: VirtualFile) {
  val editor = FileEditorManager.getInstance(project).openFile(file).editor
  val request = TypeScriptServiceInlayHintsService.RenderHintsRequest(file, 0)
  val done = CountDownLatch(1)
  request.stateChanged = { if (it == RenderHintsRequestState.Done) done.countDown() }
  project.service<TypeScriptServiceInlayHintsService>().enqueueRenderHints(request)
  check(done.await(30, TimeUnit.SECONDS)) { "No hints within 30 s" }
  printInlays(editor)
}

/** Each inlay of the editor as line:column, its source and its text, in the line it stands in. */
fun printInlays(editor: Editor) {
  val document = editor.document
  for (inlay in DeclarativeInlayHintsPass.getInlays(editor)) {
    val offset = when (val position = inlay.position) {
      is InlineInlayPosition -> position.offset
      is EndOfLinePosition -> document.getLineEndOffset(position.line)
    }
    val line = document.getLineNumber(offset)
    val lineStart = document.getLineStartOffset(line)
    val lineText = document.getText().substring(lineStart, document.getLineEndOffset(line))
    println("${line + 1}:${offset - lineStart + 1} [${inlay.providerId}] '${inlay.text}'  in: ${lineText.substring(0, offset - lineStart)}<${inlay.text}>${lineText.substring(offset - lineStart)}")
  }
}
