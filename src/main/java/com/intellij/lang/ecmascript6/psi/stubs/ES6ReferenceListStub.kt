/*
 * The stub of an ES6 reference list, which ES6ReferenceListElementType builds nodes with.
 */
package com.intellij.lang.ecmascript6.psi.stubs

import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub

interface ES6ReferenceListStub : JSReferenceListStub<ES6ReferenceList>
