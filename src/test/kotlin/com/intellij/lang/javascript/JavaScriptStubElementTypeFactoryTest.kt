/*
 * Checks the lookup from names to stub element types. The factory hands back the same instances
 * that the JSStubElementTypes constants hold. An unknown name throws IllegalStateException.
 * EMBEDDED_CONTENT maps to its module variant, and the one registered embedded token types
 * provider is named "javascript" and gives EMBEDDED_CONTENT.
 */
package com.intellij.lang.javascript

import com.intellij.lexer.EmbeddedTokenTypesProvider
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionPointName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JavaScriptStubElementTypeFactoryTest {
  /**
   * The application is started in the constructor, so it exists before each test asks for element
   * types or extensions.
   */
  init {
    ApplicationImpl.start(true)
  }

  @Test
  fun `stub element types by name, through the service plugin xml binds`() {
    assertSame(JSStubElementTypes.FUNCTION_DECLARATION, JavaScriptStubElementTypeFactory.getElementType("FUNCTION_DECLARATION"))
    assertSame(JSStubElementTypes.FUNCTION_SIGNATURE, JavaScriptStubElementTypeFactory.getElementType("FUNCTION_SIGNATURE"))
    assertSame(JSStubElementTypes.MOD_TS_EMBEDDED_CONTENT, BasicJavaScriptStubElementTypes.MOD_TS_EMBEDDED_CONTENT)
    // The lookup matches the exact name, so the lower-case spelling is unknown and its message
    // repeats the name as given.
    assertEquals("Unknown element type: function_declaration",
                 assertThrows<IllegalStateException> { JavaScriptStubElementTypeFactory.getElementType("function_declaration") }.message)
    assertSame(JSStubElementTypes.MOD_EMBEDDED_CONTENT, JSElementTypes.toModuleContentType(JSStubElementTypes.EMBEDDED_CONTENT))
  }

  @Test
  fun `the embedded token type of javascript`() {
    // single() fails if the extension point has no provider or more than one.
    val provider = ExtensionPointName.create<EmbeddedTokenTypesProvider>("com.intellij.embeddedTokenTypesProvider").extensionList.single()
    assertEquals("javascript", provider.name)
    assertSame(JSStubElementTypes.EMBEDDED_CONTENT, provider.elementType)
  }
}
