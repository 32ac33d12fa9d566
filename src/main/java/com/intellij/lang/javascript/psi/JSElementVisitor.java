/*
 * Sends PSI elements to a typed visit method by testing interfaces in a fixed order, so each
 * element reaches exactly one entry method. Each visit method by default forwards to a more
 * general one, ending at visitJSElement and then visitElement. A subclass can therefore override
 * at whichever level it needs and still receive the narrower kinds. TypeScript function signatures
 * pass through visitFunctionSignature before reaching visitJSElement.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.javascript.psi.ecma6.*;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A visitor of JavaScript elements: each kind of element goes to its own method, which by default is
 * {@link #visitJSElement}, that is, {@link #visitElement}.
 */
public abstract class JSElementVisitor extends PsiElementVisitor {
  /** Calls the method of the element's kind. */
  public void visitByKind(@NotNull PsiElement e) {
    // The first matching test wins, so the order decides which method receives an element that
    // implements several interfaces. TypeScriptFunctionSignature is a JSFunctionSignature, as the
    // forwarding in visitTypeScriptFunctionSignature shows, and so it must be tested first.
    // Elements that are not a JSElement fall through to visitElement.
    if (e instanceof TypeScriptPropertySignature x) visitTypeScriptPropertySignature(x);
    else if (e instanceof TypeScriptFunctionSignature x) visitTypeScriptFunctionSignature(x);
    else if (e instanceof JSFunctionSignature x) visitFunctionSignature(x);
    else if (e instanceof TypeScriptIndexSignature x) visitTypeScriptIndexSignature(x);
    else if (e instanceof Es6MetaProperty x) visitES6MetaProperty(x);
    else if (e instanceof ES6ImportSpecifier x) visitImportSpecifier(x);
    else if (e instanceof ES6ExportSpecifier x) visitES6ExportSpecifier(x);
    else if (e instanceof JSFunctionExpression x) visitJSFunctionExpression(x);
    else if (e instanceof JSFunctionProperty x) visitJSFunctionProperty(x);
    else if (e instanceof ES6ImportedBinding x) visitES6ImportedBinding(x);
    else if (e instanceof TypeScriptImportStatement x) visitTypeScriptImportStatement(x);
    else if (e instanceof TypeScriptEntityName x) visitTypeScriptEntityName(x);
    else if (e instanceof TypeScriptTypeParameter x) visitTypeScriptTypeParameter(x);
    else if (e instanceof TypeScriptInferType x) visitTypeScriptInferType(x);
    else if (e instanceof TypeScriptMappedTypeParameter x) visitTypeScriptMappedTypeParameter(x);
    else if (e instanceof JSArrayLiteralExpression x) visitJSArrayLiteralExpression(x);
    else if (e instanceof JSElement x) visitJSElement(x);
    else visitElement(e);
  }

  /**
   * This is the default target of every method below; overriding it covers all JavaScript elements
   * not handled by a narrower override.
   */
  public void visitJSElement(@NotNull JSElement node) {
    visitElement(node);
  }

  public void visitTypeScriptPropertySignature(@NotNull TypeScriptPropertySignature node) {
    visitJSElement(node);
  }

  public void visitFunctionSignature(@NotNull JSFunctionSignature node) {
    visitJSElement(node);
  }

  /**
   * Forwards to visitFunctionSignature, so an override there also receives TypeScript function
   * signatures unless this method is overridden as well.
   */
  public void visitTypeScriptFunctionSignature(@NotNull TypeScriptFunctionSignature node) {
    visitFunctionSignature(node);
  }

  public void visitTypeScriptIndexSignature(@NotNull TypeScriptIndexSignature node) {
    visitJSElement(node);
  }

  public void visitES6MetaProperty(@NotNull Es6MetaProperty node) {
    visitJSElement(node);
  }

  public void visitImportSpecifier(@NotNull ES6ImportSpecifier node) {
    visitJSElement(node);
  }

  public void visitES6ExportSpecifier(@NotNull ES6ExportSpecifier node) {
    visitJSElement(node);
  }

  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    visitJSElement(node);
  }

  public void visitJSFunctionProperty(@NotNull JSFunctionProperty node) {
    visitJSElement(node);
  }

  public void visitES6ImportedBinding(@NotNull ES6ImportedBinding node) {
    visitJSElement(node);
  }

  public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement node) {
    visitJSElement(node);
  }

  public void visitTypeScriptEntityName(@NotNull TypeScriptEntityName node) {
    visitJSElement(node);
  }

  public void visitTypeScriptTypeParameter(@NotNull TypeScriptTypeParameter node) {
    visitJSElement(node);
  }

  public void visitTypeScriptInferType(@NotNull TypeScriptInferType node) {
    visitJSElement(node);
  }

  public void visitTypeScriptMappedTypeParameter(@NotNull TypeScriptMappedTypeParameter node) {
    visitJSElement(node);
  }

  public void visitJSArrayLiteralExpression(@NotNull JSArrayLiteralExpression node) {
    visitJSElement(node);
  }
}
