/*
 * Assigns semantic colors to JavaScript and TypeScript identifiers by resolving references and
 * classifying declarations, then emitting symbol-type annotations through the AnnotationHolder.
 * visitElement reacts to identifier-name leaves and routes them to the reference, variable,
 * property, destructuring, function, module and class handlers. The remaining visit methods cover
 * import and export specifiers, signatures, imported bindings and type parameters. Classification
 * goes through buildHighlightForResolveResult and buildHighlightForElement, which first ask
 * framework-specific handlers and otherwise fill a JSSemanticHighlightingBuilder whose flags
 * toDescriptor turns into a descriptor. The advanced accuracy setting limits how much resolving
 * each step may do, and a thread-local flag marks the span of reference resolution.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.javascript.advancedSettings.JSAdvancedSettingsKt;
import com.intellij.javascript.advancedSettings.JSSemanticHighlightingAccuracy;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.JSFrameworkSpecificHandler;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSModuleStatusOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visitor that puts references and definitions into a correct highlight color.
 * Leverages {@link JSFrameworkSpecificHandler#buildHighlightForElement} to support
 * different JS-based languages specialties
 */
public class JSSemanticHighlightingVisitor extends JSElementVisitor {
  /**
   * Set to true only for the duration of highlightReference and reset in its finally block, so
   * code running on the same thread during that resolution can tell it was reached from semantic
   * highlighting; every thread starts with false.
   */
  public static final ThreadLocal<Boolean> IS_FROM_SEMANTIC_HIGHLIGHTING = ThreadLocal.withInitial(() -> Boolean.FALSE);
  private static final Set<String> PREDEFINED_LOCAL_VARS = ContainerUtil
    .newHashSet("exports", "require", "module", "__filename", "__dirname");
  /**
   * Maps descriptors and highlighter keys to the TextAttributesKey actually applied; holder
   * receives every annotation this visitor creates.
   */
  @NotNull private final JSHighlighter highlighter;
  @NotNull private final AnnotationHolder holder;

  public JSSemanticHighlightingVisitor(@NotNull JSHighlighter highlighter, @NotNull final AnnotationHolder holder) {
    this.highlighter = highlighter;
    this.holder = holder;
  }

  @Override
  public void visitElement(@NotNull final PsiElement element) {

    // Only identifier-name tokens trigger work here; composite elements are ignored by this method
    // unless a dedicated visit method below handles them.
    final IElementType elementType = element.getNode().getElementType();
    if (JSKeywordSets.IDENTIFIER_NAMES.contains(elementType)) {
      final PsiElement parent = element.getParent();
      // An identifier whose parent is a reference expression is a use site, so its color comes
      // from what the reference resolves to.
      if (parent instanceof JSReferenceExpression) {
        JSReferenceExpression reference = (JSReferenceExpression)parent;
        highlightReference(reference, element);
      }

      // The same identifier can also be the name of a declaration; this lookup runs regardless of
      // the reference branch above, so both paths may annotate one identifier.
      JSNamedElement namedElement = JSPsiImplUtils.findElementFromNameIdentifier(element);
      if (namedElement instanceof JSVariable) {
        highlightVariable((JSVariable)namedElement);
      } else if (namedElement instanceof JSProperty) {
        highlightProperty((JSProperty)namedElement);
      } else if (namedElement instanceof JSDestructuringProperty) {
        highlightDestructuringProperty((JSDestructuringProperty) namedElement);
      }

      // Only function declaration element types are colored here; named function expressions and
      // function properties go through their own visit methods.
      if (namedElement instanceof JSFunction) {
        final IElementType namedElementType = namedElement.getNode().getElementType();
        if (JSElementTypes.FUNCTION_DECLARATIONS.contains(namedElementType)) {
          highlight(namedElement, namedElement);
        }
      } else if (namedElement instanceof TypeScriptModule && !(parent instanceof JSReferenceExpression)) {
        highlightModule((TypeScriptModule)namedElement, element);
      } else if (namedElement instanceof JSClass) {
        highlightClass((JSClass)namedElement, element);
      }
    }
  }

  /**
   * True when the element's context is a class, or is a JSFile that itself has a context, which
   * the code treats as a class body held in a synthetic file; a null element yields false.
   */
  private static boolean isClassContext(PsiElement element) {
    if (element == null) {
      return false;
    }
    final PsiElement context = element.getContext();
    if (context instanceof JSClass) {
      return true;
    }
    if (context instanceof JSFile && context.getContext() != null) { // body synthetic file of class
      return true;
    }
    return false;
  }

  /**
   * An object type in a class context is treated as an interface body, so function members inside
   * it count as properties.
   */
  private static boolean isTypeScriptInterfaceReference(PsiElement element) {
    return element instanceof TypeScriptObjectType && isClassContext(element);
  }

  /**
   * A null identifier means there is nothing to mark. The finally block restores the thread-local
   * flag even when resolution throws.
   */
  private void highlightReference(final JSPsiReferenceElement node, @Nullable PsiElement identifierToHighlight) {
    if (identifierToHighlight == null) return;
    try {
      IS_FROM_SEMANTIC_HIGHLIGHTING.set(true);
      doHighlightReference(node, identifierToHighlight);
    } finally {
      IS_FROM_SEMANTIC_HIGHLIGHTING.set(false);
    }
  }

  /**
   * Resolves the reference at the allowed accuracy, handles the special cases, and otherwise lets
   * every resolve result vote for a descriptor; the most frequent descriptor wins.
   */
  private void doHighlightReference(final JSPsiReferenceElement node, @NotNull PsiElement identifierToHighlight) {
    if (!isAcceptableReferenceForHighlighting(node)) return;

    ResolveResult[] results;
    // Below the Basic accuracy level, no full multi-resolve runs: only a local stub-based lookup
    // by reference name, wrapped as a single result or an empty array.
    final int level = JSAdvancedSettingsKt.getHighlightingAccuracy().getLevel();
    if (level >= JSSemanticHighlightingAccuracy.Basic.getLevel()) {
      results = node.multiResolve(false);
    }
    else {
      PsiElement localResolved = JSStubBasedPsiTreeUtil.resolveReferenceLocally(node, node.getReferenceName());
      results = localResolved != null ? new ResolveResult[]{new JSResolveResult(localResolved)} : ResolveResult.EMPTY_ARRAY;
    }
    // An unresolved reference produces no annotation at all.
    if (results.length == 0) return;

    // When resolution reports too many candidates, classifying each one is skipped and the color
    // is guessed from the syntax alone.
    if (JSResolveResult.isTooManyCandidatesResult(results) && node instanceof JSReferenceExpression) {
      final JSHighlightDescriptor descriptor = guessHighlightingForReference(((JSReferenceExpression)node));
      lineMarker(node, identifierToHighlight, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
      return;
    }

    // An unqualified `undefined` gets the keyword color. No range is set on this builder, so it
    // covers whatever range the holder uses by default.
    if (isGlobalUndefined(node)) {
      holder.newSilentAnnotation(HighlightInfoType.SYMBOL_TYPE_SEVERITY).textAttributes(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD)).create();
      return;
    }

    // A single class result in the ECMA_4 dialect is colored directly from that class. When the
    // reference has a generic signature child and its name element is null, the code falls through
    // to the general voting below.
    if (isActionScriptClass(results)) {
      final JSHighlightDescriptor info = buildHighlightForResolveResult(Objects.requireNonNull(results[0].getElement()), node);
      if (info != null) {
        final ASTNode genericSignature = node.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
        final PsiElement element = genericSignature == null ? node : node.getReferenceNameElement();
        if (element != null) {
          createBuilderForHighlight(holder, info.getDebugName()).
            range(identifierToHighlight).
            textAttributes(info.getAttributesKey(highlighter)).
            create();
          return;
        }
      }
    }

    // Maps each candidate descriptor to the number of resolve results that produced it.
    Object2IntMap<JSHighlightDescriptor> countByTypes = new Object2IntOpenHashMap<>();

    boolean tsdOccurred = false;

    for (ResolveResult r : results) {
      PsiElement resolve = r.getElement();
      if (resolve == null) {
        continue;
      }
      // Once the first result from a TypeScript definition file appears, earlier counts are
      // discarded and only definition-file results are counted afterwards. Example: results
      // [a.ts→LOCAL_VARIABLE, b.d.ts→GLOBAL_FUNCTION, c.ts→GLOBAL_VARIABLE] leave only
      // {GLOBAL_FUNCTION:1}.
      final PsiFile file = resolve.getContainingFile();
      final boolean isFromTsd = TypeScriptUtil.isDefinitionFile(file);
      if (isFromTsd && !tsdOccurred) {
        tsdOccurred = true;
        countByTypes = new Object2IntOpenHashMap<>();
      }
      if (!tsdOccurred || isFromTsd) {
        final JSHighlightDescriptor descriptor = buildHighlightForResolveResult(resolve, node);
        if (descriptor != null) {
          countByTypes.put(descriptor, countByTypes.getInt(descriptor) + 1);
        }
      }
    }

    // Picks the descriptor with the highest count. On a tie, the one with the lexicographically
    // smaller debug name wins, so the choice does not depend on hash-map iteration order.
    final IntRef maxCount = new IntRef(0);
    JSHighlightDescriptor descriptor = null;
    for (Object2IntMap.Entry<JSHighlightDescriptor> entry : countByTypes.object2IntEntrySet()) {
      JSHighlightDescriptor key = entry.getKey();
      int count = entry.getIntValue();
      if (count > maxCount.get()) {
        maxCount.set(count);
        descriptor = key;
      }
      else if (count == maxCount.get()) {
        //to make sure it's deterministic choice
        if (descriptor != null && descriptor.getDebugName().compareTo(key.getDebugName()) > 0) {
          descriptor = key;
        }
      }
    }

    // If every result produced a null descriptor, the map is empty, descriptor stays null and the
    // reference stays uncolored.
    if (descriptor != null) {
      lineMarker(node, identifierToHighlight, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Non-expression references such as import and export specifiers are always accepted. Decorator
   * names, directly or as the callee of a decorator call, are rejected. Qualified references are
   * accepted. Unqualified ones are rejected only when they contain a primitive-type child and sit
   * in a type context.
   */
  private static boolean isAcceptableReferenceForHighlighting(final JSPsiReferenceElement node) {
    if (!(node instanceof JSReferenceExpression)) {
      return true;
    }
    final boolean shouldBeHighlighted = !(node.getParent() instanceof ES6Decorator
                                          || node.getParent() instanceof JSCallExpression && node.getParent().getParent() instanceof ES6Decorator);
    if (!shouldBeHighlighted) {
      return false;
    }

    if (((JSReferenceExpression)node).getQualifier() != null) {
      return true;
    }

    return node.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) == null ||
                                           !JSResolveUtil.isExprInTypeContext(((JSReferenceExpression)node));
  }

  /**
   * True only for a qualified expression with no qualifier named `undefined`; other reference
   * kinds with that name return false.
   */
  private static boolean isGlobalUndefined(@NotNull JSPsiReferenceElement node) {
    return "undefined".equals(node.getReferenceName()) && ((node instanceof JSQualifiedExpression && ((JSQualifiedExpression)node).getQualifier() == null));
  }

  /**
   * Requires exactly one result, a highlighter in the ECMA_4 dialect, and a JSClass as the
   * resolved element.
   */
  private boolean isActionScriptClass(ResolveResult @NotNull [] results) {
    return results.length == 1 && highlighter.getDialectOptionsHolder() == DialectOptionHolder.ECMA_4 && (results[0].getElement() instanceof JSClass);
  }

  /**
   * Syntax-only guess: the callee of a call is a function, anything else a variable; no qualifier
   * means global, otherwise instance member. Example: `a.b()` gives INSTANCE_MEMBER_FUNCTION for
   * b, and a bare `x` gives GLOBAL_VARIABLE.
   */
  @NotNull
  private static JSHighlightDescriptor guessHighlightingForReference(@NotNull JSReferenceExpression referenceExpression) {
    final boolean isMethod = referenceExpression.getParent() instanceof JSCallExpression &&
                             ((JSCallExpression)referenceExpression.getParent()).getMethodExpression() == referenceExpression;

    boolean isGlobal = referenceExpression.getQualifier() == null;
    if (isMethod) {
      return isGlobal ? JavaScriptHighlightDescriptor.GLOBAL_FUNCTION : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION;
    }
    else {
      return isGlobal ? JavaScriptHighlightDescriptor.GLOBAL_VARIABLE : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
    }
  }

  /**
   * Classifies resolve relative to place and marks the leaf that findLeafToHighlight picks inside
   * place; a null descriptor leaves it uncolored.
   */
  private void highlight(@NotNull PsiElement place, @NotNull PsiElement resolve) {
    final JSHighlightDescriptor descriptor = buildHighlightForResolveResult(resolve, place);

    if (descriptor != null) {
      lineMarker(place, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Classifies first the meaningful target element, which only differs for files in project
   * content or library sources. If that yields null, it retries with the original resolved
   * element.
   */
  @Nullable
  public static JSHighlightDescriptor buildHighlightForResolveResult(@NotNull PsiElement resolve, @NotNull PsiElement place) {
    PsiElement targetElement = calculateMeaningfulElementForHighlighting(resolve);

    final JSHighlightDescriptor targetElementInfo = buildHighlightForElement(targetElement, place);
    return targetElementInfo != null ? targetElementInfo : buildHighlightForElement(resolve, place);
  }

  /**
   * The first non-null descriptor from a framework-specific handler for the element's language
   * wins. Otherwise early returns cover types with fixed colors, and the rest set builder flags
   * that the shared tail completes and converts.
   */
  private static JSHighlightDescriptor buildHighlightForElement(@NotNull PsiElement resolve, @NotNull PsiElement place) {
    List<JSFrameworkSpecificHandler> handlers = JSFrameworkSpecificHandler.EP_NAME.allForLanguageOrAny(resolve.getLanguage());
    for (JSFrameworkSpecificHandler handler : handlers) {
      JSHighlightDescriptor descriptor = handler.buildHighlightForElement(resolve, place);
      if (descriptor != null) {
        return descriptor;
      }
    }

    JSSemanticHighlightingBuilder builder = new JSSemanticHighlightingBuilder();

    // A local implicit element without an explicit kind borrows the classification of its parent
    // provider, unless that parent is missing or is itself implicit.
    if (resolve instanceof JSImplicitElement implicitElement) {
      //without an explicit kind, highlight as the element that provides it
      if (implicitElement instanceof JSLocalImplicitElementImpl) {
        JSImplicitElement.Type kind = ((JSLocalImplicitElementImpl)implicitElement).getExplicitKind();
        if (kind == null) {
          PsiElement provider = implicitElement.getParent();
          if (provider != null && !(provider instanceof JSImplicitElement)) {
            return buildHighlightForElement(provider, place);
          }
        }
      }
      JSImplicitElement.Type type = implicitElement.getType();
      // Implicit element types not listed in this switch leave the builder flags untouched and
      // continue to the shared tail.
      switch (type) {
        case Class:
          return buildHighlightForClass(resolve, false);
        case Namespace:
          return JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;
        case Method:
          builder.isFunction = true;
          builder.isProperty = true;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Function:
          builder.isFunction = true;
          builder.isProperty = implicitElement.getNamespace() != null;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Property:
        case Tag:
          builder.isProperty = true;
          builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          break;
        case Variable:
          // With no namespace but an explicitly declared namespace, the variable is global;
          // otherwise it is treated as a possibly static property.
          if (implicitElement.getNamespace() == null && implicitElement.isNamespaceExplicitlyDeclared()) {
            return JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;
          }
          else {
            builder.isProperty = true;
            builder.isStatic = implicitElement.getJSContext() == JSContext.STATIC;
          }
          break;
        case Interface:
          return buildHighlightForClass(resolve, true);
      }
    }
    else if (resolve instanceof JSClass) {
      // Type aliases and enums are checked inside the JSClass branch, ahead of the generic
      // class-or-interface decision, so they get their own colors.
      if (resolve instanceof TypeScriptTypeAlias) {
        return JavaScriptHighlightDescriptor.TYPE_ALIAS;
      }
      else if (resolve instanceof TypeScriptEnum) {
        return TypeScriptHighlightDescriptor.ENUM;
      }
      return buildHighlightForClass(resolve, ((JSClass)resolve).isInterface());
    }
    else if (resolve instanceof TypeScriptModule) {
      return TypeScriptHighlightDescriptor.MODULE_NAME;
    }
    else if (((resolve instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)resolve)) || isArgumentsVariable(resolve))) {
      if (resolve instanceof JSParameter && TypeScriptPsiUtil.isThisParameter((JSParameter)resolve)) {
        return null;
      }
      return JavaScriptHighlightDescriptor.PARAMETER;
    }
    else if (resolve instanceof TypeScriptEnumField) {
      return TypeScriptHighlightDescriptor.ENUM_MEMBER;
    }
    else if (resolve instanceof JSFieldVariable) {
      buildHighlightForVariable(place, (JSFieldVariable)resolve, builder);
    }
    else if (resolve instanceof TypeScriptGenericOrMappedTypeParameter) {
      return TypeScriptHighlightDescriptor.TYPE_PARAMETER;
    }
    else if (resolve instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)resolve).getAttributeList();
      if (attributeList != null) {
        builder.isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
      }
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(resolve);
      builder.isFunction =
        resolve instanceof JSFunction && (!((JSFunction)resolve).isConstructor() || (dialect != null && dialect.isJavaScript()));
      if (builder.isFunction) {
        builder.isProperty = isClassContext(resolve) || isTypeScriptInterfaceReference(resolve.getContext());
      }
      // Constructor functions take the class color: that of the enclosing class, or the function
      // itself outside a class. The exception is a declaration named `constructor` colored at
      // itself, which gets the keyword color.
      if (JSResolveUtil.isConstructorFunction(resolve)) {
        if (place == resolve && "constructor".equals(((JSAttributeListOwner)resolve).getName())) {
          return JavaScriptHighlightDescriptor.KEYWORD;
        }
        final PsiElement context = resolve.getContext();
        return buildHighlightForClass(context instanceof JSClass ? context : resolve, false);
      }
    }
    // Coloring a property declaration itself always forces member coloring, whatever the resolve
    // element is.
    if (place instanceof JSProperty) {
      builder.isProperty = true;
    }
    // Fallback property detection for elements not yet marked: properties, definition expressions,
    // fields, and anything with a qualified namespace.
    if (!builder.isProperty && resolve instanceof JSElementBase) {
      builder.isProperty = resolve instanceof JSProperty ||
                           resolve instanceof JSDefinitionExpression ||
                           resolve instanceof JSField ||
                           ((JSElementBase)resolve).getJSNamespace().hasQualifiedName();
    }

    // An initializer may turn the element into a class or a function; see
    // buildHighlightForInitializerOwner.
    if (resolve instanceof JSInitializerOwner) {
      buildHighlightForInitializerOwner((JSInitializerOwner)resolve, place, builder);
    }

    // Computed for every element reaching the tail; in toDescriptor the exported flag outranks all
    // other flags.
    builder.isExported = isExported(resolve);
    // A declared or inferred function type marks the element as a function only if no earlier step
    // already did.
    if (!builder.isFunction && resolve instanceof JSTypeOwner) {
      builder.isFunction = hasDeclaredFunctionType((JSTypeOwner)resolve);
    }
    return builder.toDescriptor(resolve);
  }

  /**
   * In TypeScript a declaration owner counts only when its explicit type annotation is a function
   * type; everything else falls back to checking the inferred JSType.
   */
  private static boolean hasDeclaredFunctionType(@NotNull JSTypeOwner typeOwner) {
    if (typeOwner instanceof JSTypeDeclarationOwner && DialectDetector.isTypeScript(typeOwner)) {
      return ((JSTypeDeclarationOwner)typeOwner).getTypeElement() instanceof TypeScriptFunctionType;
    }
    return typeOwner.getJSType() instanceof JSFunctionType;
  }

  /**
   * The first possible function, if any, decides function, property and static flags; this search
   * may resolve only at High accuracy. Otherwise a function as the rightmost initializer makes it
   * a function. Failing both, the variable is a property, a local or a global.
   */
  private static void buildHighlightForVariable(@NotNull PsiElement place,
                                          @NotNull JSFieldVariable resolve,
                                          @NotNull JSSemanticHighlightingBuilder builder) {
    final int level = JSAdvancedSettingsKt.getHighlightingAccuracy().getLevel();

    final boolean resolveAllowed = level >= JSSemanticHighlightingAccuracy.High.getLevel();

    Collection<JSFunctionWithSubstitutor> functions = JSStubBasedPsiTreeUtil.calculatePossibleFunctions(resolve, place, null, true, !resolveAllowed);

    if (!functions.isEmpty()) {
      final JSFunctionItem function = ContainerUtil.getFirstItem(functions).myFunctionItem;
      builder.isFunction = true;
      if (function instanceof JSField || function instanceof JSProperty || function.getContext() instanceof JSProperty) {
        builder.isProperty = true;
        if (function instanceof JSAttributeListOwner &&
            JSPsiImplUtils.hasModifier((JSAttributeListOwner)function, JSAttributeList.ModifierType.STATIC)) {
          builder.isStatic = true;
        }
      }
    } else if (JSPsiImplUtils.getRightmostInitializer(resolve) instanceof JSFunctionItem) {
      builder.isFunction = true;
    } else {
      // Class-context members, namespaced variables and TypeScript field parameters are
      // properties; note that the class test looks at the context of the variable's context.
      if (isClassContext(resolve.getContext()) || resolve.getNamespace() != null
          || (resolve instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter((JSParameter)resolve))) {
        builder.isProperty = true;
        builder.isStatic = resolve.getJSContext() == JSContext.STATIC;
      }
      else if (isLocalVariable(resolve, place)) {
        builder.isLocal = true;
      }
      else {
        builder.isGlobal = true;
      }
    }
  }

  /**
   * Interfaces never get the exported color; a non-interface is EXPORTED_CLASS when isExported
   * holds, otherwise CLASS.
   */
  @NotNull
  private static JSHighlightDescriptor buildHighlightForClass(@NotNull PsiElement resolve, boolean isInterface) {
    if (!isInterface && isExported(resolve)) {
      return JavaScriptHighlightDescriptor.EXPORTED_CLASS;
    }
    else {
      return isInterface ? JavaScriptHighlightDescriptor.INTERFACE : JavaScriptHighlightDescriptor.CLASS;
    }
  }

  /**
   * Only implicit variables whose type is the named type IArguments count; any other element
   * returns false.
   */
  public static boolean isArgumentsVariable(@NotNull PsiElement element) {
    if (element instanceof ImplicitJSVariableImpl) {
      final JSType iArguments = ((ImplicitJSVariableImpl)element).getJSType();
      return JSNamedType.isNamedTypeWithName(iArguments, "IArguments");
    }
    return false;
  }

  /**
   * By operator precedence: local when a use-scope element exists and is not a JSFile in the
   * ActionScript dialect, or when it is a predefined local name, or when it is declared in an
   * embedded module.
   */
  public static boolean isLocalVariable(@NotNull final JSFieldVariable element, @NotNull PsiElement place) {
    final PsiElement node = JSUseScopeProvider.getUseScopeElement(element);
    return node != null && (!(node instanceof JSFile) || !DialectDetector.isActionScript(node)) ||
           isPredefinedLocalVariable(element, place) ||
           isFromEmbeddedModule(element);
  }

  private static boolean isFromEmbeddedModule(@NotNull PsiElement element) {
    PsiElement node = JSUseScopeProvider.getLexicalScopeOrFile(element);
    return ES6PsiUtil.isEmbeddedModule(node);
  }

  private static boolean isPredefinedLocalVariable(@NotNull PsiElement resolvedElement, @NotNull PsiElement place) {
    final JSReferenceExpression ref = ObjectUtils.tryCast(place, JSReferenceExpression.class);
    if (ref != null && PREDEFINED_LOCAL_VARS.contains(ref.getReferenceName())) {
      final VirtualFile file = resolvedElement.getContainingFile().getViewProvider().getVirtualFile();
      final String path = file.getPath();
      return path.endsWith("/@types/node/index.d.ts") || path.endsWith("/@types/node/globals.d.ts");
    }
    return false;
  }

  /**
   * Chooses the leaf to mark inside element; when none is found, no annotation is created.
   */
  public static void lineMarker(@NotNull PsiElement element,
                                TextAttributesKey attrKey,
                                @NotNull String debugName,
                                AnnotationHolder holder) {
    final PsiElement markedNode = findLeafToHighlight(element);
    if (markedNode == null) {
      return;
    }
    lineMarker(element, markedNode, attrKey, debugName, holder);
  }

  /**
   * A null attribute key, for example an unmapped descriptor, silently produces no annotation.
   */
  private static void lineMarker(@NotNull PsiElement element,
                                 @NotNull PsiElement identifierToHighlight,
                                 TextAttributesKey attrKey,
                                 @NotNull String debugName,
                                 AnnotationHolder holder) {
    if (attrKey == null) {
      return;
    }
    createBuilderForHighlight(holder, debugName).range(identifierToHighlight).textAttributes(attrKey).create();
  }

  /**
   * Starts at the last child, or at the element when it has none, and walks back to an identifier,
   * private identifier or computed name. If none is found, it stops at the first sibling.
   * Attributes are then marked whole and named elements by their name identifier. An ES6Property
   * without a name identifier returns null and stays uncolored.
   */
  @Nullable
  private static PsiElement findLeafToHighlight(@NotNull final PsiElement element) {
    PsiElement markedNode = element.getLastChild();
    if (markedNode == null) markedNode = element;

    while (markedNode.getNode().getElementType() != JSTokenTypes.IDENTIFIER &&
           markedNode.getNode().getElementType() != JSTokenTypes.PRIVATE_IDENTIFIER &&
           !(markedNode instanceof ES6ComputedName) &&
           markedNode.getPrevSibling() != null) {
      markedNode = markedNode.getPrevSibling();
    }
    if (element instanceof JSAttribute) markedNode = element;
    else if (element instanceof JSNamedElement) {
      final PsiElement nameElement = ((JSNamedElement)element).getNameIdentifier();
      if (nameElement != null) {
        markedNode = nameElement;
      } else if (element instanceof ES6Property) {
        markedNode = null;
      }
    }
    return markedNode;
  }

  /**
   * In debug mode the annotation carries the debug name as its message, so the chosen
   * classification is visible; otherwise it is silent.
   */
  @NotNull
  private static AnnotationBuilder createBuilderForHighlight(@NotNull AnnotationHolder holder, @NotNull String debugName) {
    return debug
           ? holder.newAnnotation(HighlightInfoType.SYMBOL_TYPE_SEVERITY, debugName)
           : holder.newSilentAnnotation(HighlightInfoType.SYMBOL_TYPE_SEVERITY);
  }

  /**
   * Fixed once when the class initializes, from whether the application runs in unit-test mode.
   */
  private static final boolean debug = ApplicationManager.getApplication().isUnitTestMode();

  /**
   * Builds an INFORMATION HighlightInfo directly instead of going through an AnnotationHolder; a
   * tooltip is added only in debug mode with a non-null debug name.
   */
  public static HighlightInfo justLineMarker(PsiElement markedNode, TextAttributesKey attrKey, @Nullable String debugName) {
    HighlightInfo.Builder hi = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).
            range(markedNode).
            textAttributes(attrKey);

    if (debug && debugName != null) {
      hi.descriptionAndTooltip(debugName);
    }

    return hi.create();
  }

  /**
   * Shorthand properties and function properties are skipped; the latter are handled by
   * visitJSFunctionProperty. Any result collapses to one of four member descriptors. Example:
   * EXPORTED_FUNCTION becomes INSTANCE_MEMBER_FUNCTION, and a null result becomes
   * INSTANCE_MEMBER_VARIABLE.
   */
  private void highlightProperty(JSProperty node) {
    if (node instanceof ES6Property && ((ES6Property) node).isShorthanded()) return;
    if (node instanceof JSFunction) return;

    final JSHighlightDescriptor resolveResultDescriptor = buildHighlightForResolveResult(node, node);
    final boolean isFunction = resolveResultDescriptor != null && isFunctionDescriptor(resolveResultDescriptor);
    final boolean isStatic =
      resolveResultDescriptor == JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION ||
      resolveResultDescriptor == JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE;

    JSHighlightDescriptor descriptor = isStatic
                                       ? (isFunction ? JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION : JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE)
                                       : (isFunction ? JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE);
    lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * Only the five function constants of JavaScriptHighlightDescriptor count; other
   * JavaScriptHighlightDescriptor constants and descriptors of any other type return false.
   */
  private static boolean isFunctionDescriptor(@NotNull JSHighlightDescriptor descriptor) {
    final boolean isFunction;
    if (descriptor instanceof JavaScriptHighlightDescriptor) {
      switch ((JavaScriptHighlightDescriptor) descriptor) {
        case GLOBAL_FUNCTION:
        case EXPORTED_FUNCTION:
        case LOCAL_FUNCTION:
        case INSTANCE_MEMBER_FUNCTION:
        case STATIC_MEMBER_FUNCTION:
          isFunction = true;
          break;
        default:
          isFunction = false;
      }
    } else {
      isFunction = false;
    }
    return isFunction;
  }

  /**
   * Shorthand and rest destructuring properties are skipped; every other destructuring key gets
   * the instance member variable color.
   */
  private void highlightDestructuringProperty(JSDestructuringProperty node) {
    if (node instanceof JSDestructuringShorthandedProperty || node.isRest()) {
      return;
    }
    JSHighlightDescriptor descriptor = JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
    lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * A class initializer sets isClass and returns before any function search. Otherwise, for
   * elements not already functions, the search may resolve from Normal accuracy upward. Exactly
   * one candidate makes the element a function; zero or several leave the flag false.
   */
  private static void buildHighlightForInitializerOwner(@NotNull JSInitializerOwner node,
                                                 @Nullable PsiElement place,
                                                 @NotNull JSSemanticHighlightingBuilder builder) {
    final JSExpression initializer = node.getInitializerOrStub();

    if (initializer instanceof JSClass) {
      builder.isClass = true;
      return;
    }

    if (!builder.isFunction) {
      final int level = JSAdvancedSettingsKt.getHighlightingAccuracy().getLevel();

      final boolean resolveAllowed = level >= JSSemanticHighlightingAccuracy.Normal.getLevel();

      Collection<JSFunctionWithSubstitutor> functions =
        JSStubBasedPsiTreeUtil.calculatePossibleFunctions(node, place, null, true, !resolveAllowed);

      if (functions.size() == 1) {
        builder.isFunction = true;
      }
    }
  }

  /**
   * A non-parameter without a name identifier, or whose name is a reference expression, is
   * skipped. Parameters are always classified.
   */
  private void highlightVariable(JSVariable node) {
    if (!(node instanceof JSParameter)) {
      final PsiElement nameIdentifier = node.getNameIdentifier();
      if (nameIdentifier == null || nameIdentifier instanceof JSReferenceExpression) {
        return;// JSReferenceExpression case are handled in visitElement
      }
    }

    JSHighlightDescriptor descriptor = buildHighlightForResolveResult(node, node);
    if (descriptor != null) {
      lineMarker(node, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Property signatures always get the instance member variable key, with no static or function
   * check.
   */
  @Override
  public void visitTypeScriptPropertySignature(@NotNull final TypeScriptPropertySignature signature) {
    lineMarker(
      signature,
      highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE),
      "TypeScript property signature",
      holder
    );
  }

  /**
   * Function signatures always get the instance member function key.
   */
  @Override
  public void visitTypeScriptFunctionSignature(@NotNull final TypeScriptFunctionSignature signature) {
    lineMarker(
      signature,
      highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION),
      "TypeScript function signature",
      holder
    );
  }

  @Override
  public void visitFunctionSignature(@NotNull final JSFunctionSignature signature) {
    lineMarker(
      signature,
      highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION),
      "function signature",
      holder
    );
  }

  /**
   * Shared by the type-parameter, infer-type and mapped-type-parameter visits, which all use the
   * type parameter color.
   */
  public void highlightTypeParameter(TypeScriptGenericOrMappedTypeParameter parameter) {
    JSHighlightDescriptor descriptor = TypeScriptHighlightDescriptor.TYPE_PARAMETER;
    lineMarker(parameter, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
  }

  /**
   * Only the parameter name of an index signature is marked; when it is absent, nothing is
   * annotated.
   */
  @Override
  public void visitTypeScriptIndexSignature(@NotNull final TypeScriptIndexSignature signature) {
    final PsiElement element = signature.getParameterNameElement();
    if (element != null) {
      lineMarker(
        element,
        highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE),
        "TypeScript index signature",
        holder
      );
    }
  }

  /**
   * The module name key depends on whether the module's dialect is TypeScript; the identifier
   * passed in is marked, not a leaf searched for.
   */
  private void highlightModule(@NotNull TypeScriptModule module, @NotNull PsiElement identifierToHighlight) {
    final TextAttributesKey attrKey = DialectDetector.isTypeScript(module)
                                      ? highlighter.getMappedKey(TypeScriptHighlighter.TS_MODULE_NAME)
                                      : highlighter.getMappedKey(JSHighlighter.JS_MODULE_NAME);
    lineMarker(module, identifierToHighlight, attrKey, "moduleName", holder);
  }

  /**
   * Marks only the name identifier of a meta property, using the instance member variable key.
   */
  @Override
  public void visitES6MetaProperty(@NotNull final Es6MetaProperty property) {
    final PsiElement nameIdentifier = property.getNameIdentifier();
    if (nameIdentifier != null) {
      lineMarker(
        nameIdentifier,
        highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE),
        "meta property",
        holder
      );
    }
  }

  /**
   * Skips classes whose runtime simple class name equals the literal checked here. It calls
   * buildHighlightForElement directly, so no meaningful-element substitution happens for
   * declarations.
   */
  private void highlightClass(@NotNull JSClass jsClass, @NotNull PsiElement identifierToHighlight) {
    if ("CoffeeScriptClassImpl".equals(jsClass.getClass().getSimpleName())) return;

    final JSHighlightDescriptor descriptor = buildHighlightForElement(jsClass, jsClass);
    if (descriptor != null) {
      lineMarker(jsClass, identifierToHighlight, descriptor.getAttributesKey(highlighter), descriptor.getDebugName(), holder);
    }
  }

  /**
   * Elements without a containing file, without a virtual file, or outside project content and
   * library sources are returned unchanged.
   */
  @NotNull
  private static PsiElement calculateMeaningfulElementForHighlighting(@NotNull PsiElement element) {
    final PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) {
      return element;
    }
    final VirtualFile file = psiFile.getVirtualFile();
    final ProjectFileIndex index = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
    return file != null && (index.isInContent(file) || index.isInLibrarySource(file))
           ? JSStubBasedPsiTreeUtil.calculateTargetElementForHighlighting(element)
           : element;
  }

  /**
   * Exported through an ES6 export, a CommonJS export namespace or a module.exports assignment
   * target. Otherwise it also counts when it is an unqualified, source-strict element in a
   * CommonJS or maybe-CommonJS file whose single exported element maps back to it. Example: with
   * two exported elements this last test does not apply and the result is false.
   */
  private static boolean isExported(@NotNull PsiElement element) {
    if (ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(element)) {
      return true;
    }

    if (element instanceof JSElementBase) {
      JSElementBase namedElement = (JSElementBase)element;

      if (CommonJSUtil.isExportNamespace(namedElement.getNamespace()) || CommonJSUtil.isModuleExportsAssigmentTarget(namedElement)) {
        return true;
      }

      if (namedElement.getJSNamespace().getQualifiedName() == null && namedElement.getJSNamespace().isSourceStrict()) {
        final PsiFile file = element.getContainingFile();
        if (file instanceof JSFile &&
            (((JSFile)file).getModuleStatus() == JSModuleStatusOwner.ModuleStatus.COMMONJS ||
             ((JSFile)file).getModuleStatus() == JSModuleStatusOwner.ModuleStatus.MAYBE_COMMONJS)) {
          final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)file);
          if (exportedElements.size() == 1) {
            final PsiElement exportedElement = ContainerUtil.getFirstItem(exportedElements);
            return calculateMeaningfulElementForHighlighting(exportedElement) == element;
          }
        }
      }
    }

    return false;
  }

  /**
   * Colors the imported name by what it resolves to; a missing name element produces nothing.
   */
  @Override
  public void visitImportSpecifier(@NotNull ES6ImportSpecifier node) {
    highlightReference(node, node.getReferenceNameElement());
  }

  /**
   * Colors the exported name the same way as an import specifier.
   */
  @Override
  public void visitES6ExportSpecifier(@NotNull ES6ExportSpecifier node) {
    highlightReference(node, node.getReferenceNameElement());
  }

  /**
   * Only named function expressions are marked, at their own name, classified as the expression
   * itself.
   */
  @Override
  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    PsiElement ownNameIdentifier = node.getOwnNameIdentifier();
    if (ownNameIdentifier != null) {
      highlight(ownNameIdentifier, node);
    }
  }

  /**
   * A function property is both the place and the element that is classified.
   */
  @Override
  public void visitJSFunctionProperty(@NotNull JSFunctionProperty functionProperty) {
    highlight(functionProperty, functionProperty);
  }

  /**
   * Only the first referenced element is used, reduced to its meaningful element; a binding that
   * references nothing stays uncolored.
   */
  @Override
  public void visitES6ImportedBinding(@NotNull ES6ImportedBinding importedBinding) {
    Collection<PsiElement> referencedElements = importedBinding.findReferencedElements();
    PsiElement resolveResult = ContainerUtil.getFirstItem(referencedElements);
    if (resolveResult != null) {
      resolveResult = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(resolveResult);
      highlight(importedBinding, resolveResult);
    }
  }

  /**
   * Colors the import name by the meaningful element of the import statement itself.
   */
  @Override
  public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement importStatement) {
    final PsiElement identifier = importStatement.getNameIdentifier();
    if (identifier != null) {
      PsiElement meaningfulElement = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(importStatement);
      highlight(identifier, meaningfulElement);
    }
  }

  /**
   * Left empty, so entity names get no annotation from this visitor.
   */
  @Override
  public void visitTypeScriptEntityName(@NotNull TypeScriptEntityName entityName) {
  }

  @Override
  public void visitTypeScriptTypeParameter(@NotNull TypeScriptTypeParameter typeParameter) {
    highlightTypeParameter(typeParameter);
  }

  @Override
  public void visitTypeScriptInferType(@NotNull TypeScriptInferType inferType) {
    highlightTypeParameter(inferType);
  }

  @Override
  public void visitTypeScriptMappedTypeParameter(@NotNull TypeScriptMappedTypeParameter typeParameter) {
    highlightTypeParameter(typeParameter);
  }

  /**
   * Mutable flags filled during classification; toDescriptor reads them in a fixed precedence
   * order.
   */
  private static class JSSemanticHighlightingBuilder {
    boolean isStatic = false;
    boolean isFunction = false;
    boolean isExported = false;
    boolean isLocal = false;
    boolean isGlobal = false;
    boolean isClass = false;
    boolean isProperty = false;

    /**
     * Precedence is exported, then local, then global, then property, then function; with none
     * set, the result is null. isClass matters only when the element is exported. Example:
     * isProperty, isStatic and isFunction give STATIC_MEMBER_FUNCTION. With isFunction alone,
     * export status and use scope are recomputed: a local search scope or an embedded module gives
     * LOCAL_FUNCTION, anything else GLOBAL_FUNCTION.
     */
    @Nullable
    JSHighlightDescriptor toDescriptor(@NotNull PsiElement resolve) {
      if (isExported) {
        return isFunction
               ? JavaScriptHighlightDescriptor.EXPORTED_FUNCTION
               : isClass
                 ? JavaScriptHighlightDescriptor.EXPORTED_CLASS
                 : JavaScriptHighlightDescriptor.EXPORTED_VARIABLE;
      }
      else if (isLocal) {
        return isFunction
               ? JavaScriptHighlightDescriptor.LOCAL_FUNCTION
               : JavaScriptHighlightDescriptor.LOCAL_VARIABLE;
      }
      else if (isGlobal) {
        return isFunction
               ? JavaScriptHighlightDescriptor.GLOBAL_FUNCTION
               : JavaScriptHighlightDescriptor.GLOBAL_VARIABLE;
      }
      else if (isProperty) {
        if (isFunction) {
          return isStatic
                 ? JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION
                 : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION;
        }
        else {
          return isStatic
                 ? JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE
                 : JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE;
        }
      }
      else if (isFunction) {
        return JSSemanticHighlightingVisitor.isExported(resolve)
               ? JavaScriptHighlightDescriptor.EXPORTED_FUNCTION
               : ((resolve.getUseScope() instanceof LocalSearchScope) || JSSemanticHighlightingVisitor.isFromEmbeddedModule(resolve))
                 ? JavaScriptHighlightDescriptor.LOCAL_FUNCTION
                 : JavaScriptHighlightDescriptor.GLOBAL_FUNCTION;
      }
      else {
        return null;
      }
    }
  }
}
