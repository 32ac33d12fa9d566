/*
 * Checks what pasting JavaScript does to imports. Each paste copies text from App.jsx and inserts
 * it into Page.jsx right after the anchor "page = [", then compares the whole resulting text of
 * Page.jsx. A needed import is merged into an existing import of the same module when the target
 * has one; otherwise it is added as a new declaration at the top, in the source's own form (alias,
 * namespace or default). No import is added for a name the target already imports, or when the
 * copied text carries its own import declarations.
 */
package com.intellij.lang.ecmascript6.editor

import com.intellij.lang.javascript.JSTestProject
import host.copyPaste
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSCopyPasteProcessorTest {
  /**
   * JUnit 5 makes a new test instance for each test method by default, so each test starts with
   * these five files as written here.
   */
  private val project = JSTestProject().apply {
    file("package.json", """{"name": "app"}""")
    file("src/Button.jsx", "export default function Button() {}\n")
    file("src/util.js", "export function helper() {}\nexport function format(x) {}\n")
    file("src/App.jsx", "import Button from \"./Button\";\nimport { helper, format } from \"./util\";\n\nexport const app = [Button(helper()), format(1)];\n")
    file("src/Page.jsx", "import { helper } from \"./util\";\n\nexport const page = [];\n")
  }

  /**
   * The source file, the target file and the anchor are fixed here, so only the copied text
   * changes between calls. The result is the target file's text after the paste.
   */
  private fun paste(text: String) = copyPaste(project.project, "src/App.jsx", text, "src/Page.jsx", "page = [").text

  @Test
  fun `pasted code brings the imports it needs, into an import of the same module when there is one`() {
    assertEquals("import { helper } from \"./util\";\nimport Button from \"./Button\";\n\nexport const page = [Button(helper())];\n",
                 paste("Button(helper())"))
    // This second paste goes into the Page.jsx that the first paste already changed. format(1)
    // lands at the anchor, in front of "Button(helper())", and format joins the existing "{ helper
    // }" import as "{ helper, format }". No second import from "./util" is added.
    assertEquals("import { helper, format } from \"./util\";\nimport Button from \"./Button\";\n\nexport const page = [format(1)Button(helper())];\n",
                 paste("format(1)"))
  }

  @Test
  fun `aliased, namespace and JSX component imports come along as the source writes them`() {
    // Other.jsx has no imports, so all three declarations are prepended exactly as the source
    // writes them, with no blank line before the code.
    project.file("src/Uses.jsx", "import { helper as h } from \"./util\";\nimport * as ns from \"./util\";\nimport Button from \"./Button\";\n\nexport const uses = [h(), ns.format, <Button label=\"x\" />];\n")
    project.file("src/Other.jsx", "export const other = [];\n")
    assertEquals("import { helper as h } from \"./util\";\nimport * as ns from \"./util\";\nimport Button from \"./Button\";\nexport const other = [h(), ns.format, <Button label=\"x\" />];\n",
                 copyPaste(project.project, "src/Uses.jsx", "h(), ns.format, <Button label=\"x\" />", "src/Other.jsx", "other = [").text)
  }

  @Test
  fun `no imports for names the target has, nor for a copy that takes import declarations along`() {
    // helper is already imported in Page.jsx, so the text is inserted and the imports stay
    // unchanged.
    assertEquals("import { helper } from \"./util\";\n\nexport const page = [helper()];\n", paste("helper()"))
    assertEquals("import { helper } from \"./util\";\n\nexport const page = [import Button from \"./Button\";\nimport { helper, format } from \"./util\";\n\nexport const app = [Buttonhelper()];\n",
                 paste("import Button from \"./Button\";\nimport { helper, format } from \"./util\";\n\nexport const app = [Button"))
  }
}
