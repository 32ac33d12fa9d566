/*
 * Checks the cached gist that says whether a JavaScript file looks minified. A file of forty
 * function assignments on one line gives true. After the file is rewritten on disk as short lines,
 * the same file gives false, and a directory gives false.
 */
package com.intellij.lang.javascript

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class JSMinifiedFileGistServiceTest {
  private val project = JSTestProject()

  @Test
  fun `the gist tells a minified file and is made again after the file changes`() {
    // Joined with ';' and no line breaks, the forty short-named statements form one long line.
    val minified = (1..40).joinToString(";") { "var a$it=function(b,c){return b+c*$it}" }
    val file = project.file("lib.js", minified).virtualFile
    val gist = JSMinifiedFileGistService.instance.gist
    assertEquals(true, gist.getFileData(project.project, file))
    // The new text is written through java.nio rather than the PSI, and the gist is asked again
    // for the same VirtualFile object.
    Files.writeString(project.dir.resolve("lib.js"), "var a = 1;\nvar b = [a, 2];\n")
    assertEquals(false, gist.getFileData(project.project, file))
    // a file that can't be read counts as empty text
    assertEquals(false, gist.getFileData(project.project, file.parent!!))
  }
}
