package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.openapi.vfs.VirtualFile
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Traces of the language services; spans are recorded when an OpenTelemetry SDK is installed, and cost nothing
 * otherwise.
 */
val JS_LANG_SERVICE_TRACER: Tracer = GlobalOpenTelemetry.getTracer("JSLanguageService")

/**
 * The span is named "<simple class name>: <name>", such as "JSLanguageServiceTracing: scoped".
 * Without a parent, the OpenTelemetry builder takes the span of the current context as the parent.
 */
fun serviceTraceSpanBuilder(owner: Class<*>, name: String, parent: Span? = null): SpanBuilder =
  JS_LANG_SERVICE_TRACER.spanBuilder("${owner.simpleName}: $name").apply {
    if (parent != null) setParent(Context.current().with(parent))
  }

/**
 * The span that covers the life of a service; the other spans of the service are its children.
 */
fun createServerLifecycleSpanIfNeeded(owner: Class<*>, name: String): Span? =
  serviceTraceSpanBuilder(owner, name).setNoParent().startSpan()

inline fun <T> withServiceTraceSpan(name: String, parent: Span? = null, block: () -> T): T =
  withServiceTraceSpan(JSLanguageServiceTracing::class.java, name, parent, block)

inline fun <T> withServiceTraceSpan(owner: Any, name: String, parent: Span? = null, block: () -> T): T =
  withServiceTraceSpan(owner.javaClass, name, parent, block)

inline fun <T> withServiceTraceSpan(owner: Class<*>, name: String, parent: Span?, block: () -> T): T {
  val span = serviceTraceSpanBuilder(owner, name, parent).startSpan()
  try {
    // The span is current only while block runs, and it ends in finally even when block throws, so
    // no span is left open.
    return span.makeCurrent().use { block() }
  }
  finally {
    span.end()
  }
}

/**
 * A future of [block] run in a span, which ends when the future completes. The future's value is null when the
 * service gave no answer.
 */
fun <T> futureWithServiceTraceSpan(name: String, parent: Span? = null, block: () -> CompletableFuture<*>?): CompletableFuture<T>? =
  futureWithServiceTraceSpan(JSLanguageServiceTracing::class.java, name, parent, block)

fun <T> futureWithServiceTraceSpan(owner: Any, name: String, parent: Span? = null, block: () -> CompletableFuture<*>?): CompletableFuture<T>? {
  // A Class passed as owner names the span itself; any other object names it by its class.
  val span = serviceTraceSpanBuilder(owner as? Class<*> ?: owner.javaClass, name, parent).startSpan()
  val future = try {
    span.makeCurrent().use { block() }
  }
  catch (e: Throwable) {
    span.end()
    throw e
  }
  // A null future means no answer will come, so the span ends at once; otherwise it ends when the
  // future completes, normally or with an error.
  if (future == null) span.end() else future.whenComplete { _, _ -> span.end() }
  @Suppress("UNCHECKED_CAST")
  return future as CompletableFuture<T>?
}

fun <T> supplyAsyncAndEndServiceSpanOnComplete(span: Span, supplier: () -> T, executor: Executor): CompletableFuture<T> {
  val context = Context.current().with(span)
  // The span is current on the executor's thread while supplier runs, and it ends when the future
  // completes, even if supplier throws.
  return CompletableFuture.supplyAsync({ context.makeCurrent().use { supplier() } }, executor)
    .whenComplete { _, _ -> span.end() }
}

suspend fun <T> withScopedServiceTraceSpan(name: String, parent: Span? = null, block: suspend (Span) -> T): T =
  withScopedServiceTraceSpan(JSLanguageServiceTracing::class.java, name, parent, block)

@JvmName("withScopedServiceTraceSpanOf")
suspend fun <T> Any.withScopedServiceTraceSpan(name: String, parent: Span? = null, block: suspend (Span) -> T): T =
  withScopedServiceTraceSpan(this, name, parent, block)

/**
 * Runs [block] in a span, which it gets to pass on as the parent of the spans it starts on other threads.
 */
suspend fun <T> withScopedServiceTraceSpan(owner: Any, name: String, parent: Span? = null, block: suspend (Span) -> T): T {
  // The span is not made current here: block receives it and must pass it on as a parent itself.
  val span = serviceTraceSpanBuilder(owner as? Class<*> ?: owner.javaClass, name, parent).startSpan()
  try {
    return block(span)
  }
  finally {
    // The span ends even when block throws or is cancelled.
    span.end()
  }
}

/**
 * Adds a child span named "scoped" under parent, owned by JSLanguageServiceTracing.
 */
suspend fun <T> withScopedParentTraceSpan(parent: Span, block: suspend () -> T): T =
  withScopedServiceTraceSpan("scoped", parent) { block() }

fun getCurrentThreadDebugInfo(): String = "[${Thread.currentThread().name}]"

/**
 * The identity hash tells apart two live commands that have the same name and class.
 */
fun getDebugString(command: JSLanguageServiceCommand): String = "${command.command} (${command.javaClass.simpleName}@${System.identityHashCode(command)})"

/** The path the service knows a local file by; null for a file outside the local file system. */
fun normalizedNameAndPath(file: VirtualFile): String? =
  if (file.isInLocalFileSystem) JSLanguageServiceUtil.normalizeNameAndPath(file) else null

@JvmName("normalizedNameAndPathOf")
fun VirtualFile.normalizedNameAndPath(): String? = normalizedNameAndPath(this)

/** The owner of the spans that name no class of their own. */
object JSLanguageServiceTracing
