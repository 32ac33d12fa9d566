/*
 * Checks when the project's tolerant PSI modification count stays put and when it moves. kept
 * applies edits to a new file's document in order and reports "kept" or "moved" for each,
 * comparing the count before and after. In the shown cases, typing a tag start and its name in a
 * JSX file leaves the count unchanged. An edit elsewhere, in another language, at a line break, in
 * another file in the same range, or files created on disk moves it.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TolerantPsiModificationTrackerTest {
  private val p = JSTestProject()
  /**
   * One tracker instance serves every call in the test.
   */
  private val tracker = p.project.getService(TolerantPsiModificationTrackerService::class.java).getModificationTracker()

  /** Whether each edit (offset, removed length, inserted text) left the tolerant count where it was. */
  private fun kept(name: String, text: String, vararg edits: Triple<Int, Int, String>, commit: Boolean = false): String {
    // When commit is set, findFile fetches the PSI file after each edit.
    val file = p.file(name, text).virtualFile
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    return edits.joinToString(" ") { (offset, length, s) ->
      val before = tracker.modificationCount
      document.replaceString(offset, offset + length, s)
      if (commit) PsiManager.getInstance(p.project).findFile(file)
      if (tracker.modificationCount == before) "kept" else "moved"
    }
  }

  @Test
  fun `E8 typing a tag start in JSX keeps the count, other edits move it`() {
    // Offset 13 is the second of the two spaces before "const b", 30 is the "c" of the comment,
    // and 31 is its newline.
    val text = "const a = 1;  const b = 2; // c\nlet d;\n"
    // "<", "s" and "p" build "<sp" at 13. Removing the "p" is kept, and the space inserted at 15
    // moves the count.
    assertEquals("kept kept kept kept moved", kept("a.jsx", text, Triple(13, 0, "<"), Triple(14, 0, "s"), Triple(15, 0, "p"),
                                                   Triple(15, 1, ""), Triple(15, 0, " ")), "a space ends the tag name")
    assertEquals("moved", kept("b.ts", text, Triple(13, 0, "<")), "not JSX")
    // After "<a" at 30, offset 40 is just before the final newline.
    assertEquals("kept moved", kept("c.jsx", text, Triple(30, 0, "<a"), Triple(40, 0, "x")), "in a comment; an edit away from it")
    assertEquals("moved", kept("d.jsx", text, Triple(31, 0, "<a")), "at a line break")
    // Offset 20 is the '<' of "</div>", so "<sp" is typed just before the closing tag.
    assertEquals("kept kept kept", kept("f.jsx", "const a = <div>\n  x\n</div>;\n", Triple(20, 0, "<"), Triple(21, 0, "s"), Triple(22, 0, "p"),
                                        commit = true), "a tag in JSX, the PSI made again after each key")
    assertEquals("moved kept", kept("e.jsx", text, Triple(38, 0, "x"), Triple(13, 0, "<b")), "a tag start after an edit that moved it")

    // a file made on disk and found by a refresh drops the tolerated typing: the count is the real one again
    val kept = tracker.modificationCount
    // The file is written to disk directly, and the synchronous, recursive refresh is what makes
    // the file system see it.
    java.nio.file.Files.writeString(p.dir.resolve("g.js"), "")
    LocalFileSystem.getInstance().findFileByNioFile(p.dir)!!.refresh(false, true)
    assertEquals(true, tracker.modificationCount > kept, "a file created")

    val other = FileDocumentManager.getInstance().getDocument(p.file("h.ts", text).virtualFile)!!
    assertEquals("kept", kept("i.jsx", text, Triple(13, 0, "<")))
    val frozen = tracker.modificationCount
    // Offset 14 in h.ts matches the range of the tag start typed at 13 in i.jsx.
    other.insertString(14, "a")
    assertEquals(true, tracker.modificationCount > frozen, "an edit of another file inside the tag start's range")
  }
}
