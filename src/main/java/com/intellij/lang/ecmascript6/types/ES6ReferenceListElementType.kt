/*
 * Stub node type named ES6_EXTENDS_LIST whose nodes get ES6ReferenceListImpl as their PSI, built
 * from the AST node.
 */
package com.intellij.lang.ecmascript6.types

import com.intellij.lang.ecmascript6.psi.impl.ES6ReferenceListImpl
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList
import com.intellij.lang.javascript.types.JSStubElementTypeImpl

class ES6ReferenceListElementType : JSStubElementTypeImpl<ES6ReferenceListStub, ES6ReferenceList>("ES6_EXTENDS_LIST", ::ES6ReferenceListImpl)
