/*
 * Checks what a JS variable becomes as a web symbol: its description and documentation from the
 * declaration, its property symbols from the declared type, its equality, and the record type
 * built from its properties. The second test covers variables typed by an interface, a type alias
 * or a class, and the declaration keyword shown for each.
 */
package com.intellij.javascript.webSymbols

import com.intellij.javascript.webSymbols.types.JSWebSymbolsAdditionalType
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import com.intellij.util.containers.Stack
import host.HostJSVariableSymbol
import host.findVariable
import host.registerHostConfigurator
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class JSWebSymbolBaseTest {
  private val p = JSTestProject()

  @Test
  fun `N9 a JS symbol documents its source element and its properties make the record type`() {
    registerHostConfigurator()
    val file = p.file("src/app.ts", """
      /** The size, in pixels. */
      const size: {width: number; readonly height?: number; label: string} = {width: 1, height: 2, label: "a"};
      let plain = 1;
    """.trimIndent())
    val size = findVariable(file, "size")
    val symbol = HostJSVariableSymbol(size)
    // The JSDoc comment above the declaration becomes the description.
    assertEquals("The size, in pixels.", symbol.description)
    val doc = symbol.createDocumentation(null)!!
    // The definition holds the keyword and the name, and the type text goes to the details.
    assertEquals("const size" to ": {width: number; readonly height?: number; label: string}", doc.definition to doc.definitionDetails)
    assertEquals("app.ts", doc.header)
    val properties = symbol.getSymbols(WebSymbol.JS_PROPERTIES, WebSymbolsListSymbolsQueryParams(WebSymbolsQueryExecutorFactory.create(size)), Stack())
      .map { it as WebSymbol }
    // Property symbols keep declaration order, and the optional height is the only one not
    // required.
    assertEquals(listOf("width" to true, "height" to false, "label" to true), properties.map { it.name to it.required })

    val record = JSWebSymbolsAdditionalType(size, JSTypeSourceFactory.createTypeSource(size, true))
    // The record's properties come sorted by name, unlike the symbols above; only height is
    // optional and read-only.
    assertEquals(listOf("height: number true true", "label: string false false", "width: number false false"), record.properties.map {
      it as PropertySignatureImpl
      "${it.memberName}: ${it.jsType?.getTypeText(TypeTextFormat.PRESENTABLE)} ${it.isOptional} ${it.isReadonly}"
    })
    assertEquals("string", (record.findPropertySignature("label") as PropertySignatureImpl).jsType?.getTypeText(TypeTextFormat.CODE))
    assertNull(record.findPropertySignature("depth"))
    // The record's own code text is "any", even though it has properties.
    assertEquals("any", record.getTypeText(TypeTextFormat.CODE))

    val plain = HostJSVariableSymbol(findVariable(file, "plain"))
    assertNull(plain.description, "no doc comment of its own")
    // Without an annotation, the type text is the initializer's literal, 1.
    assertEquals("1", (plain.type as JSType).getTypeText(TypeTextFormat.CODE))
    assertFalse(JSWebSymbolsAdditionalType(plain.source, JSTypeSourceFactory.createTypeSource(plain.source, true)).hasProperties())
    // A new symbol for the same variable equals the first one; a property symbol does not.
    assertEquals(symbol, HostJSVariableSymbol(size))
    assertNotEquals(symbol, properties[0])
  }

  @Test
  fun `N9 an exported variable typed by an interface, an object type alias or a class has its keyword and the declaration's members`() {
    val file = p.file("src/p.ts", """
      interface Dims { readonly w: number; h?: number }
      type Box = { readonly w: number; h?: number };
      class Pt { readonly w: number = 1; h?: number; static s = 1; constructor() {} }
      export const panel: Dims = { w: 1 };
      export let box: Box = { w: 1 };
      export var pt: Pt = new Pt();
      const [first] = [panel];
    """.trimIndent())
    // A destructured name still gets the keyword of its declaration.
    assertEquals("const first", HostJSVariableSymbol(findVariable(file, "first")).createDocumentation(null)!!.definition, "a destructuring's keyword")
    for ((name, keyword) in listOf("panel" to "const", "box" to "let", "pt" to "var")) {
      val symbol = HostJSVariableSymbol(findVariable(file, name))
      assertEquals("$keyword $name", symbol.createDocumentation(null)!!.definition)
      val properties = symbol.getSymbols(WebSymbol.JS_PROPERTIES, WebSymbolsListSymbolsQueryParams(WebSymbolsQueryExecutorFactory.create(symbol.source)), Stack())
      // Only w and h appear, so the class's static member and constructor give no property
      // symbols. w's initializer does not make it optional.
      assertEquals(listOf("w required, read-only true", "h optional, read-only false"), properties.map {
        it as WebSymbol
        "${it.name} ${if (it.required == true) "required" else "optional"}, read-only ${it.properties["read-only"]}"
      }, name)
    }
  }
}
