/*
 * Gives stub classes for embedded content and for destructuring and spread elements. Only the
 * embedded content stub is concrete: each of its constructors keeps just the parent stub and the
 * element type. The others stay abstract over their PSI types.
 */
package com.intellij.lang.javascript.psi.stubs.impl

import com.intellij.lang.javascript.psi.JSDestructuringArray
import com.intellij.lang.javascript.psi.JSDestructuringObject
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub
import com.intellij.lang.javascript.psi.stubs.JSStubElement
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

/** The stub of embedded content: its parent and element type. */
class JSEmbeddedContentStubImpl(val parentStub: StubElement<*>?, val elementType: IStubElementType<*, *>) : JSEmbeddedContentStub {
  /**
   * The stream is never read, so a stub built from stored data carries nothing beyond its parent
   * and element type.
   */
  constructor(dataStream: StubInputStream, parentStub: StubElement<*>, elementType: IStubElementType<*, *>) : this(parentStub, elementType)

  /**
   * The PSI element is ignored as well, so both constructors build the same stub.
   */
  constructor(psi: JSEmbeddedContent, parentStub: StubElement<*>?, elementType: IStubElementType<*, *>) : this(parentStub, elementType)
}

abstract class JSDestructuringArrayStubImpl : JSStubElement<JSDestructuringArray>
abstract class JSDestructuringObjectStubImpl : JSStubElement<JSDestructuringObject>
abstract class JSSpreadExpressionStubImpl : JSStubElement<JSSpreadExpressionImpl>
