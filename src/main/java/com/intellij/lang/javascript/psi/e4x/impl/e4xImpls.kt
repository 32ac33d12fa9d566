package com.intellij.lang.javascript.psi.e4x.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.psi.JSArgumentList
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl
import com.intellij.psi.impl.source.tree.CompositePsiElement

/**
 * Adds nothing to JSExpressionImpl; only the class tells it apart.
 */
class JSE4XNamespaceReferenceImpl(node: ASTNode) : JSExpressionImpl(node)

/** The argument list of an E4X filter query, whose node is its own PSI. */
class JSE4XFilterQueryArgumentListImpl : CompositePsiElement(JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST), JSArgumentList
