package com.intellij.lang.javascript.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.types.PsiGenerator
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

/**
 * The type of a JavaScript node that can have a stub; it makes the node's PSI. The plug-in keeps no
 * stub index, so no stub is made or read unless a type says how.
 */
abstract class JSStubElementType<S : StubElement<*>, P : PsiElement>(debugName: String) :
  IStubElementType<S, P>(debugName, JavascriptLanguage), PsiGenerator<PsiElement> {
  /**
   * Every node of this type gets its PSI from here.
   */
  abstract override fun construct(node: ASTNode): PsiElement

  /**
   * This fails by default. A type that stores stubs must override both this and deserialize.
   */
  open fun createStub(psi: P, parentStub: StubElement<*>?): S = throw UnsupportedOperationException("$this has no stubs")

  /**
   * Reading a stub of a type that has no stubs fails the same way.
   */
  open fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>): S = throw UnsupportedOperationException("$this has no stubs")
}
