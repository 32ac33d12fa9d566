// The host program's commands for inlay hints: the editor's inlays after the IDE's declarative hints pass.
package host

import com.intellij.codeInsight.hints.declarative.EndOfLinePosition
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/** S13: inlays <file>: opens the file and prints the inlays of the declarative providers, such as enum values. */
fun printDeclarativeInlays(project: Project, args: List<String>) {
  val editor = FileEditorManager.getInstance(project).openFile(projectFile(project, args[0])).editor
  DeclarativeInlayHintsPass(psiFile(project, args[0]), editor).collectAndApply()
  printInlays(editor)
}

/** Each inlay of the editor as line:column, its source and its text, with the line it stands in. */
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
