// The host program's commands for the language features: semantic colours, module augmentations, the tolerant
// modification tracker and the evaluation cache.
package host

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.openapi.project.Project

private fun lineCol(text: CharSequence, offset: Int): String {
  val line = text.subSequence(0, offset).count { it == '\n' }
  return "${line + 1}:${offset - text.lastIndexOf('\n', offset - 1).let { if (it < 0) 0 else it + 1 } + 1}"
}

/** L4: semantic-highlight <file>...: the identifiers the annotators colour, with the colour key of each. */
fun printSemanticHighlights(project: Project, args: List<String>) {
  for (path in args) {
    val file = psiFile(project, path)
    val infos = AnnotationHolderImpl.runAnnotators(file).filter { it.textAttributesKey != null }
    println("$path: ${infos.size} coloured")
    for (info in infos.sortedBy { it.startOffset }) {
      println("  ${lineCol(file.text, info.startOffset)} ${file.text.substring(info.startOffset, info.endOffset)} ${info.textAttributesKey!!.externalName}")
    }
  }
}
