// The host program's commands for the language jobs: parsing into PSI, file types and token colours.
package host

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptStubElementTypeFactory
import com.intellij.lang.javascript.highlighting.JSHighlighter
import com.intellij.lexer.EmbeddedTokenTypesProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import java.nio.file.Path

fun projectFile(project: Project, path: String): VirtualFile =
  LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath!!).resolve(path)) ?: throw IllegalArgumentException("No file $path")

fun psiFile(project: Project, path: String): PsiFile =
  PsiManager.getInstance(project).findFile(projectFile(project, path)) ?: throw IllegalArgumentException("No language for $path")

/** L1, L2: psi <file>...: the file type of each file and its PSI tree, without whitespace. */
fun printPsi(project: Project, args: List<String>) {
  for (path in args) {
    val file = psiFile(project, path)
    // a file of no registered type is plain text
    val type = FileTypeManager.getInstance().getFileTypeByFile(file.virtualFile) as? LanguageFileType
    println("$path: ${type?.let { "${it.name} (${it.description}, .${it.defaultExtension})" } ?: "no file type"}, language ${file.language.id}")
    printNode(file.node, 1)
  }
}

private fun printNode(node: ASTNode, depth: Int) {
  val psi = node.psi
  if (psi is PsiWhiteSpace) return
  val text = when {
    psi is PsiErrorElement -> "PsiErrorElement: ${psi.errorDescription}"
    node.firstChildNode == null && node.textLength > 0 -> "${node.elementType} '${node.text}'"
    else -> "${psi.javaClass.simpleName}(${node.elementType}) ${node.textRange}"
  }
  println("  ".repeat(depth) + text)
  var child = node.firstChildNode
  while (child != null) {
    printNode(child, depth + 1)
    child = child.treeNext
  }
}

/** L3: tokens <file>: each token of the highlighting lexer with the text attributes JSHighlighter gives it. */
fun printTokens(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  val highlighter = JSHighlighter((file.language as? JSLanguageDialect)?.optionHolder ?: DialectOptionHolder.JS_WITH_JSX)
  val lexer = highlighter.highlightingLexer
  val text = file.viewProvider.contents
  lexer.start(text, 0, text.length, 0)
  while (lexer.tokenType != null) {
    val type = lexer.tokenType!!
    if (!text.subSequence(lexer.tokenStart, lexer.tokenEnd).isBlank()) {
      val keys = highlighter.getTokenHighlights(type).joinToString { it.externalName }
      println("${lexer.tokenStart}-${lexer.tokenEnd} $type '${text.subSequence(lexer.tokenStart, lexer.tokenEnd)}' -> [$keys]")
    }
    lexer.advance()
  }
}

/** L1: element-type <NAME>...: the stub element type of each name, as JavaScriptStubElementTypeFactory finds it. */
fun printElementTypes(project: Project, args: List<String>) {
  for (name in args) {
    println("$name -> " + try {
      JavaScriptStubElementTypeFactory.getElementType(name).let { "${it.debugName} (${it.javaClass.simpleName}, ${it.language.id})" }
    }
    catch (e: IllegalStateException) {
      "error: ${e.message}"
    })
  }
}

/** L1: embedded-token-types: the element type each language embeds into others under its name. */
fun printEmbeddedTokenTypes(project: Project, args: List<String>) {
  for (provider in ExtensionPointName.create<EmbeddedTokenTypesProvider>("com.intellij.embeddedTokenTypesProvider").extensionList) {
    println("${provider.name} -> ${provider.elementType}")
  }
}
