/*
 * Answers IDE type queries by asking a TypeScript language service. It turns a PSI element's
 * host-file range into a line/column request and sends it through abstract suspend commands that
 * subclasses implement. The JSON reply is deserialized into tsc Type objects, which are then
 * converted to JSType. Converted types are cached in one TypeScriptCompilerTransferredData
 * instance, which also hands out checker objects during deserialization; dropCaches clears it.
 * Symbol types and type properties are fetched lazily and written back into the object's data map,
 * so later calls skip the service.
 */
package com.intellij.lang.typescript.tsc

import com.google.gson.JsonObject
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptServiceEvaluationSupport
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Position
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Range
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgsBase
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetSymbolTypeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetTypePropertiesRequestArgs
import com.intellij.lang.typescript.tsc.gen.DefaultTscElementDeserializer
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.SymbolBase
import com.intellij.lang.typescript.tsc.gen.SymbolObjectProperty
import com.intellij.lang.typescript.tsc.gen.TscObject
import com.intellij.lang.typescript.tsc.gen.TscObjectBuilder
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeBase
import com.intellij.lang.typescript.tsc.gen.TypeFlagsValues
import com.intellij.lang.typescript.tsc.gen.TypeObjectProperty
import com.intellij.lang.typescript.tsc.gen.TypeScriptServerTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.getIdeTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.hasTypeBody
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.application
import io.opentelemetry.api.trace.Span

abstract class TypeScriptServiceEvaluationSupportBase(
  private val project: Project,
) : TypeScriptServiceEvaluationSupport {

  companion object {
    val LOG: Logger = logger<TypeScriptServiceEvaluationSupportBase>()
  }

  /**
   * Shared by deserialization (checker lookup per project/checker id pair) and by the JSType
   * cache; it is emptied only through dropCaches.
   */
  private val transferredData = TypeScriptCompilerTransferredData()

  override fun dropCaches() {
    transferredData.dropCaches()
  }

  protected abstract val service: TypeScriptService

  /**
   * Parent span for the top-level trace spans of getElementType, getSymbolType and
   * loadTypeProperties; it may be null.
   */
  protected abstract val serviceLifespan: Span?

  protected abstract fun commitDocumentsBeforeGetElementType(element: PsiElement, virtualFile: VirtualFile)

  /**
   * Subclasses do the actual service round trip; a null reply makes the caller return null without
   * converting anything.
   */
  protected abstract suspend fun getElementType(args: TypeScriptGetElementTypeRequestArgs): JsonObject?

  protected abstract suspend fun getSymbolType(args: TypeScriptGetSymbolTypeRequestArgs): JsonObject?

  protected abstract suspend fun getTypeProperties(args: TypeScriptGetTypePropertiesRequestArgs): JsonObject?

  override fun getElementType(element: PsiElement, virtualFile: VirtualFile, projectFileName: String?): JSType? {
    return withServiceTraceSpan("getElementType", serviceLifespan) {
      // Arguments are built first, so if the document, the host range or the file path cannot be
      // resolved, nothing is committed and no request is sent.
      val requestArgs = buildRequestArgs(virtualFile, element, projectFileName) ?: return@withServiceTraceSpan null

      withServiceTraceSpan("commitDocumentsBeforeGetElementType") {
        commitDocumentsBeforeGetElementType(element, virtualFile)
      }

      sendGetElementTypeCommandAndDeserializeResponse(
        element,
        requestArgs,
        ::getElementType
      )
    }
  }

  override fun getSymbolType(symbol: Symbol): JSType? {
    symbol as SymbolBase
    // A type stored by an earlier call is converted directly, with no request; this path bypasses
    // both the transferredData cache and the statistics collector.
    val type = symbol.data[SymbolObjectProperty.type]
    if (type != null) {
      return project.service<TypeScriptCompilerTypeConverter>().toJSType(type as Type)
    }

    return withServiceTraceSpan("getSymbolType", serviceLifespan) {
      val context = symbol.getIdeTypeCheckerContext()
      val json = computeInCoroutine {
        getSymbolType(TypeScriptGetSymbolTypeRequestArgs(
          context.ideProjectId,
          context.ideTypeCheckerId,
          context.requestUri,
          symbol.id
        ))
      } ?: return@withServiceTraceSpan null
      val typeObject = deserializeTscType(json, context.requestUri) as? TypeBase ?: return@withServiceTraceSpan null
      // Stores the deserialized type on the symbol, so the next call for the same symbol takes the
      // early return above.
      symbol.data.update(1) {
        set(SymbolObjectProperty.type, typeObject)
      }
      convertTscType(typeObject)
    }
  }

  /**
   * Used when conversion returns null; it is cached like a real result, so a failed conversion is
   * not retried until dropCaches.
   */
  private val transformationErrorType: JSType
    get() = JSAnyType.get(JSTypeSource.EMPTY_TS)

  protected fun <T : TypeScriptGetElementTypeRequestArgsBase> sendGetElementTypeCommandAndDeserializeResponse(
    element: PsiElement?,
    args: T,
    getElementTypeCommand: suspend (T) -> JsonObject?,
  ): JSType? {
    // Retries at most once: the retry carries forceReturnType=true, so a second reply without a
    // type body logs an error and returns null instead of recursing again.
    val json = computeInCoroutine { getElementTypeCommand(args) } ?: return null
    val typeObject = deserializeTscType(json, args.file) ?: return null
    if (!typeObject.hasTypeBody()) {
      if (args.forceReturnType) {
        LOG.error("typeObject is empty")
        return null
      } else {
        // ask again, forcing the service to return the type
        @Suppress("UNCHECKED_CAST")
        return sendGetElementTypeCommandAndDeserializeResponse(element, args.copyWithForceReturn(true) as T, getElementTypeCommand)
      }
    }
    // On a cache hit the stored JSType is reused; on a miss the converted or fallback type is
    // cached first. Both paths then attach this element as the source when the type has none.
    return transferredData.getJSType(typeObject)?.let { fallbackSource(it, element) }
    ?: (convertTscType(typeObject) ?: transformationErrorType).apply {
      transferredData.putJSType(typeObject, this)
    }.let { fallbackSource(it, element) }
  }

  protected abstract fun getFilePath(virtualFile: VirtualFile): String?

  private fun buildRequestArgs(virtualFile: VirtualFile, element: PsiElement, projectFileName: String?): TypeScriptGetElementTypeRequestArgs? {
    // A null document stops the request before any range is computed.
    val document = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout {
      FileDocumentManager.getInstance().getDocument(virtualFile)
    } ?: return null
    val injectedLanguageManager = InjectedLanguageManager.getInstance(project)
    val range = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout {
      // Offsets inside an injected fragment are mapped to host-file offsets, because the request
      // names the host virtual file.
      element.textRange?.let { injectedLanguageManager.injectedToHost(element, it) }
    } ?: return null
    val requestRange = Range(
      offset2Position(document, range.startOffset),
      offset2Position(document, range.endOffset)
    )
    return TypeScriptGetElementTypeRequestArgs(
      getFilePath(virtualFile) ?: return null,
      requestRange,
      projectFileName
    )
  }

  private fun offset2Position(document: Document, offset: Int): Position {
    val line = document.getLineNumber(offset)
    return Position(line, offset - document.getLineStartOffset(line))
  }

  /**
   * Returns the same type unchanged when it already has a source element or when no element was
   * given.
   */
  private fun fallbackSource(jsType: JSType, element: PsiElement?): JSType {
    return JSLanguageServiceUtil.nonBlockingReadActionWithTimeout {
      if (jsType.sourceElement == null && element != null) {
        jsType.withNewSource(JSTypeSourceFactory.createTypeSource(element, true))
      } else {
        jsType
      }
    }
  }

  private fun convertTscType(typeObject: Type): JSType? {
    return withServiceTraceSpan("convertTscType") {
      val jsType = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout {
        project.service<TypeScriptCompilerTypeConverter>().toJSType(typeObject)
      }
      // Records the type's flags and the conversion result, including null results, for every
      // conversion done through this path.
      application.service<TypeScriptCompilerServiceStatisticsCollector>().typeConverted(typeObject.flags, jsType)
      jsType
    }
  }

  private fun deserializeTscType(body: JsonObject, requestUri: String): Type? {
    return withServiceTraceSpan("deserializeTscType") {
      // A deserialized value that is not a TscObjectBuilder yields null, and the callers return
      // without a type.
      val builder = DefaultTscElementDeserializer.deserialize(body, mutableListOf()) as? TscObjectBuilder ?: return@withServiceTraceSpan null
      // The ids come from top-level fields of the reply and select which cached checker the built
      // objects attach to.
      val ideProjectId = body.get("ideProjectId").asInt
      val ideTypeCheckerId = body.get("ideTypeCheckerId").asInt
      // The context keeps the request URI and service on every built object;
      // getIdeTypeCheckerContext later reads it back so lazy lookups reach the same project and
      // checker.
      builder.build(
        TypeScriptServerTypeCheckerContext(ideProjectId, ideTypeCheckerId, requestUri, service),
        transferredData.getOrCreateChecker(ideProjectId, ideTypeCheckerId)
      ) as Type
    }
  }

  override fun loadTypeProperties(type: Type) {
    withServiceTraceSpan("loadTypeProperties", serviceLifespan) {
      @Suppress("UNCHECKED_CAST")
      type as TscObject<TypeObjectProperty>
      // The presence of any one of these keys means properties were already loaded, or arrived
      // with the original reply, so no request is made.
      if (type.data.containsKey(TypeObjectProperty.properties) ||
          type.data.containsKey(TypeObjectProperty.resolvedProperties) ||
          type.data.containsKey(TypeObjectProperty.resolvedTrueType)) {
        return@withServiceTraceSpan
      }
      val context = type.getIdeTypeCheckerContext()
      val json = computeInCoroutine {
        getTypeProperties(TypeScriptGetTypePropertiesRequestArgs(context.ideProjectId, context.ideTypeCheckerId, context.requestUri, type.id))
      } ?: return@withServiceTraceSpan
      val deserialized = deserializeTscType(json, context.requestUri) as? TypeBase ?: return@withServiceTraceSpan
      val data = deserialized.data
      // Branches on the flags of the existing type rather than the reply. Object types receive
      // their members and signatures, conditional types their resolved true and false branches,
      // and any other type only resolvedProperties.
      when {
        type.flags.intersects(TypeFlagsValues.`object`) -> {
          type.data.update(4) {
            set(TypeObjectProperty.properties, data[TypeObjectProperty.properties])
            set(TypeObjectProperty.constructSignatures, data[TypeObjectProperty.constructSignatures])
            set(TypeObjectProperty.callSignatures, data[TypeObjectProperty.callSignatures])
            set(TypeObjectProperty.indexInfos, data[TypeObjectProperty.indexInfos])
          }
        }
        type.flags.intersects(TypeFlagsValues.conditional) -> {
          type.data.update(2) {
            set(TypeObjectProperty.resolvedTrueType, data[TypeObjectProperty.resolvedTrueType])
            set(TypeObjectProperty.resolvedFalseType, data[TypeObjectProperty.resolvedFalseType])
          }
        }
        else -> {
          type.data.update(1) {
            set(TypeObjectProperty.resolvedProperties, data[TypeObjectProperty.resolvedProperties])
          }
        }
      }
    }
  }
}
