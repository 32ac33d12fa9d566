/*
 * Declares the node types of ES6 classes, fields, decorators, imports, exports and computed names.
 * Each type is built by JSCompositeElementType.build from its debug name and the constructor of
 * the PSI class that wraps a node of that type. The fields sit in a companion object with
 * @JvmField, so Java reads them as static fields of the interface.
 */
package com.intellij.lang.ecmascript6

import com.intellij.lang.ecmascript6.psi.impl.*
import com.intellij.lang.javascript.JSCompositeElementType
import com.intellij.psi.tree.IElementType

/**
 * The node types of ES6 classes and modules.
 */
interface ES6StubElementTypes {
  companion object {
    /**
     * Each type is created once, when the companion object is first loaded. Node types are
     * compared by identity, so code must refer to these fields rather than build new types with
     * the same names.
     */
    @JvmField val CLASS: IElementType = JSCompositeElementType.build("CLASS", ::ES6ClassImpl)
    @JvmField val CLASS_EXPRESSION: IElementType = JSCompositeElementType.build("CLASS_EXPRESSION", ::ES6ClassExpressionImpl)
    @JvmField val FIELD: IElementType = JSCompositeElementType.build("FIELD", ::ES6FieldImpl)
    @JvmField val FIELD_STATEMENT: IElementType = JSCompositeElementType.build("FIELD_STATEMENT", ::ES6FieldStatementImpl)
    @JvmField val ES6_DECORATOR_DECLARATION: IElementType = JSCompositeElementType.build("ES6_DECORATOR_DECLARATION", ::ES6DecoratorDeclarationImpl)
    @JvmField val IMPORT_CALL: IElementType = JSCompositeElementType.build("IMPORT_CALL", ::ES6ImportCallImpl)
    @JvmField val IMPORT_DECLARATION: IElementType = JSCompositeElementType.build("IMPORT_DECLARATION", ::ES6ImportDeclarationImpl)
    @JvmField val IMPORTED_BINDING: IElementType = JSCompositeElementType.build("IMPORTED_BINDING", ::ES6ImportedBindingImpl)
    @JvmField val NAMED_IMPORTS: IElementType = JSCompositeElementType.build("NAMED_IMPORTS", ::ES6NamedImportsImpl)
    @JvmField val IMPORT_SPECIFIER: IElementType = JSCompositeElementType.build("IMPORT_SPECIFIER", ::ES6ImportSpecifierImpl)
    @JvmField val EXPORT_DECLARATION: IElementType = JSCompositeElementType.build("EXPORT_DECLARATION", ::ES6ExportDeclarationImpl)
    @JvmField val EXPORT_SPECIFIER: IElementType = JSCompositeElementType.build("EXPORT_SPECIFIER", ::ES6ExportSpecifierImpl)
    @JvmField val EXPORT_DEFAULT_ASSIGNMENT: IElementType = JSCompositeElementType.build("EXPORT_DEFAULT_ASSIGNMENT", ::ES6ExportDefaultAssignmentImpl)
    @JvmField val FROM_CLAUSE: IElementType = JSCompositeElementType.build("FROM_CLAUSE", ::ES6FromClauseImpl)
    @JvmField val COMPUTED_NAME: IElementType = JSCompositeElementType.build("COMPUTED_NAME", ::ES6ComputedNameImpl)
  }
}
