/*
 * Reads JSON types in the service's serialized form and converts them into IDE types. A proxy
 * service that fails on any call shows that reading and converting never contact the service. All
 * reads share one checker, so a type sent again by id alone is looked up there rather than built
 * anew.
 */
package com.intellij.lang.typescript.tsc

import com.google.gson.JsonParser
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.tsc.gen.DefaultTscElementDeserializer
import com.intellij.lang.typescript.tsc.gen.TscObjectBuilder
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeScriptServerTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.hasTypeBody
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

/** Types as the service sends them (see TscObjectDeserializer), read and turned into IDE types. */
class TypeScriptCompilerTypeConverterTest {
  private val project = JSTestProject()
  private val checker = TypeScriptCompilerCheckerTransferredData(1)
  /**
   * Any method call on this service throws an AssertionError naming the method.
   */
  private val noService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TypeScriptService::class.java)) { _, method, _ ->
    throw AssertionError("asked the service: ${method.name}")
  } as TypeScriptService

  /**
   * Each read builds through the same checker object, and the test relies on that for the identity
   * check in the second test.
   */
  private fun read(json: String): Type =
    (DefaultTscElementDeserializer.deserialize(JsonParser.parseString(json), mutableListOf()) as TscObjectBuilder)
      .build(TypeScriptServerTypeCheckerContext(1, 1, "a.ts", noService), checker) as Type

  @Test
  fun `compiler types become IDE types, with their declarations`() {
    // Offsets 8 to 14 of this text cover " A = 1", the member's span together with its leading
    // space, as the declaration below gives it.
    val path = project.file("e.ts", "enum E { A = 1, B }\n").virtualFile.path
    val type = read("""{"@kind": "Type", "flags": 1048576, "id": 30, "types": [
      {"@kind": "Type", "flags": 256, "id": 20, "value": 1.5, "freshType": {"@ref": 1}},
      {"@kind": "Type", "flags": 1280, "id": 40, "value": 1, "nameType": "E", "symbol": {"@kind": "Symbol", "id": 9, "flags": 8,
        "escapedName": "A", "declarations": [{"@kind": "Node", "pos": 8, "end": 14, "parent": {"@kind": "Node", "pos": 0, "end": 20, "fileName": "$path"}}]}},
      {"@kind": "Type", "flags": 134217728, "id": 42, "texts": ["a", "b"], "types": [{"@kind": "Type", "flags": 4, "id": 14, "intrinsicName": "string"}]},
      {"@kind": "Type", "flags": 2048, "id": 41, "value": {"@kind": "PseudoBigInt", "negative": true, "base10Value": "42"}}]}""")
    val jsType = project.project.service<TypeScriptCompilerTypeConverter>().toJSType(type) as JSUnionOrIntersectionType
    // constituents in the order of their ids
    assertEquals("1.5 | E.A | -42n | `a\${string}b`", jsType.getTypeText(TypeTextFormat.CODE))
    // The declaration span in e.ts leads the enum-literal constituent back to the enum field A.
    assertEquals("A", (jsType.types[1].sourceElement as TypeScriptEnumField).name)
    // a span the converter can't take (Uppercase<string>) leaves no template with its texts out of line
    assertNull(project.project.service<TypeScriptCompilerTypeConverter>().toJSType(read(
      """{"@kind": "Type", "flags": 134217728, "id": 43, "texts": ["a", "b"], "types": [{"@kind": "Type", "flags": 268435456, "id": 17}]}""")))
  }

  @Test
  fun `a type sent as its id alone is the one the checker kept`() {
    val string = read("""{"@kind": "Type", "flags": 4, "id": 14, "intrinsicName": "string"}""")
    // An id-only read of id 14 returns the very instance read in full above.
    assertSame(string, read("""{"@kind": "Type", "id": 14}"""))
    // Id 15 was never sent in full, so the type read for it has no body.
    assertFalse(read("""{"@kind": "Type", "id": 15}""").hasTypeBody())
  }
}
