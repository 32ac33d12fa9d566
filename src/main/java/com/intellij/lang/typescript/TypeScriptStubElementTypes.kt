/*
 * Declares element types for TypeScript variables, fields, enum members, parameters, enum field
 * statements and export assignments, each built like the kinds of TypeScriptElementTypes from a
 * debug name and a PSI constructor.
 */
package com.intellij.lang.typescript

import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.javascript.JSCompositeElementType
import com.intellij.lang.javascript.psi.ecma6.impl.*
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl
import com.intellij.psi.tree.IElementType

/**
 * The node types of TypeScript declarations that JavaScript declares otherwise.
 */
interface TypeScriptStubElementTypes {
  companion object {
    @JvmField val TYPESCRIPT_VARIABLE: IElementType = JSCompositeElementType.build("TYPESCRIPT_VARIABLE", ::TypeScriptVariableImpl)
    @JvmField val TYPESCRIPT_FIELD: IElementType = JSCompositeElementType.build("TYPESCRIPT_FIELD", ::TypeScriptFieldImpl)
    @JvmField val TYPESCRIPT_ENUM_FIELD: IElementType = JSCompositeElementType.build("TYPESCRIPT_ENUM_FIELD", ::TypeScriptEnumFieldImpl)
    /**
     * Reuses the JavaScript JSParameterListImpl, so a TypeScript parameter list has the same PSI
     * class as a JavaScript one and differs only by element type.
     */
    @JvmField val TYPESCRIPT_PARAMETER_LIST: IElementType = JSCompositeElementType.build("TYPESCRIPT_PARAMETER_LIST", ::JSParameterListImpl)
    @JvmField val TYPESCRIPT_PARAMETER: IElementType = JSCompositeElementType.build("TYPESCRIPT_PARAMETER", ::TypeScriptParameterImpl)
    /**
     * Enum field statements reuse the ECMAScript 6 ES6FieldStatementImpl rather than a TypeScript
     * class.
     */
    @JvmField val ENUM_FIELD_STATEMENT: IElementType = JSCompositeElementType.build("ENUM_FIELD_STATEMENT", ::ES6FieldStatementImpl)
    @JvmField val EXPORT_ASSIGNMENT: IElementType = JSCompositeElementType.build("EXPORT_ASSIGNMENT", ::TypeScriptExportAssignmentImpl)
  }
}
