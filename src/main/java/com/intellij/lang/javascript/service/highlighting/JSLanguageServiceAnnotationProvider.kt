/*
 * Turns diagnostics from a JS language service into editor highlights, runs selected IDE
 * inspections near those diagnostics so their quick fixes can be attached, and reports a file's
 * error state to WolfTheProblemSolver. runIdeInspections visits only elements reached by walking
 * up from each service error, collecting findings in a ProblemsHolder per inspection. Its
 * JSProblemDescriptor list must be built before convertToHighlightingInfos, which keeps only
 * errors for the current file and builds each HighlightInfo through registerAnnotation with the
 * IDE fixes whose ranges overlap. updateWolfTheProblemSolver can then take those highlights and
 * report or clear the file under a per-service source name.
 */
package com.intellij.lang.javascript.service.highlighting

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.InspectionEngine
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemDescriptorUtil
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.codeInspection.ex.QuickFixWrapper
import com.intellij.lang.Language
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSExecutionScope
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PairProcessor
import com.intellij.util.containers.MultiMap
import java.util.Comparator

object JSLanguageServiceAnnotationProvider {
    /**
     * Combined with the service name in getServiceName, so each service reports and clears
     * problems under its own external source key.
     */
    private const val JS_SERVICE_SOURCE = "JS Language Service Source" // NON-NLS

    /**
     * Keeps the inspection short name next to the descriptor so convertToHighlightingInfos can
     * look up its HighlightDisplayKey and display name later.
     */
    data class JSProblemDescriptor(val problemDescriptor: ProblemDescriptor, val toolShortName: @NlsSafe String)

    /**
     * Synchronize WolfTheProblemSolver errors cache with fresh data from JS language service
     */
    fun updateWolfTheProblemSolver(file: PsiFile, name: String, holder: List<HighlightInfo>) {
        val project = file.project
        val document = PsiDocumentManager.getInstance(project).getDocument(file)
        val virtualFile = file.virtualFile
        /**
         * Without a document there is nothing to highlight, so problems under this service are
         * cleared instead of left in place.
         */
        if (document == null) {
            WolfTheProblemSolver.getInstance(project).clearProblemsFromExternalSource(
                virtualFile,
                getServiceName(name))
            return
        }
        /**
         * Only ERROR severity counts; a list of warnings alone leads to clearing. The check uses
         * identity, so it matches only the shared HighlightSeverity.ERROR instance.
         */
        val hasErrorResults = holder.any { i -> i.severity === HighlightSeverity.ERROR }
        if (hasErrorResults) {
            WolfTheProblemSolver.getInstance(project).reportProblemsFromExternalSource(
                virtualFile,
                getServiceName(name))
        } else {
            WolfTheProblemSolver.getInstance(project).clearProblemsFromExternalSource(
                virtualFile,
                getServiceName(name))
        }
    }

    /**
     * For a service name "foo" this gives "JS Language Service Source foo".
     */
    private fun getServiceName(serviceName: String): String {
        return "$JS_SERVICE_SOURCE $serviceName"
    }

    /**
     * Maps classes to objects; a lookup also returns the objects registered for superclasses
     * of the requested class
     */
    private class ClassToObjectsMap<V>() {
        /**
         * sourceMappings is a set-backed multimap, so registering the same object twice for one
         * class stores it once; mappings is a lookup cache keyed by the exact requested class.
         */
        private val sourceMappings: MultiMap<Class<out Any>, V> = MultiMap.createSet()
        private val mappings: MultiMap<Class<out Any>, V> = MultiMap()

        fun valuesFor(klass: Class<out Any>): MutableCollection<V> {
            // On a cache miss, values from each registered class that is the requested class or
            // one of its supertypes are appended. If none match, nothing is stored and get returns
            // an empty collection, so the scan repeats on the next lookup.
            if (!mappings.containsKey(klass)) {
                for (entry in sourceMappings.entrySet()) {
                    val cls = entry.key
                    val objs: Collection<V> = entry.value
                    if (cls.isAssignableFrom(klass)) {
                        mappings.putValues(klass, objs)
                    }
                }
            }
            return mappings.get(klass)
        }

        fun putObject(klass: Class<out Any>, value: V) {
            sourceMappings.putValue(klass, value)
            // Any new registration drops the whole cache, because earlier lookups may now be
            // missing values from the newly added supertype.
            mappings.clear()
        }
    }

    /**
     * Holds one inspection's visitor and its own ProblemsHolder, so findings from each inspection
     * stay separate and keep that inspection's short name.
     */
    class JSInspectionToolWrapper(session: LocalInspectionToolSession, inspectionToolWrapper: InspectionToolWrapper<*, *>) {
        private val myVisitor: PsiElementVisitor
        val toolShortName: @NlsSafe String
        val problemsHolder: ProblemsHolder

        companion object {
            /**
             * Returns null when the tool's language id is unknown or the file's language is not a
             * kind of it, so inspections for other languages are skipped.
             */
            fun create(session: LocalInspectionToolSession, inspectionToolWrapper: InspectionToolWrapper<*, *>): JSInspectionToolWrapper? {
                val language = Language.findLanguageByID(inspectionToolWrapper.language)
                val file = session.file
                return if (language == null || !file.getLanguage().isKindOf(language)) null else JSInspectionToolWrapper(session, inspectionToolWrapper)
            }
        }

        init {
            toolShortName = inspectionToolWrapper.shortName
            val file = session.file
            // The holder is created in on-the-fly mode for the session's file; it gathers every
            // problem reported by the visitor.
            problemsHolder = ProblemsHolder(InspectionManager.getInstance(file.project), file, true)
            // The cast assumes a JSInspection; runIdeInspections creates wrappers only after
            // checking for that type.
            myVisitor = (inspectionToolWrapper.tool as JSInspection).buildVisitorForTSServiceHighlighting(problemsHolder, true, session)
        }

        fun visit(e: PsiElement) {
            // Findings accumulate in problemsHolder across calls; they are read only after all
            // visits finish.
            e.accept(myVisitor)
        }
    }

    /**
     * Run local IDE inspections, but "optimized" for TypeScript service highlighting:
     * only visitors from enabled inspections are created, and
     * visitors are called only for elements around the reported service errors
     */
    fun runIdeInspections(file: PsiFile, serviceErrors: List<JSAnnotationError>): List<JSProblemDescriptor> {
        val project = file.project
        // Without a document no error can be mapped to an element, so no inspection runs.
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return listOf()
        val optimizedInspections: MutableList<JSInspectionToolWrapper>  = mutableListOf()
        val checkerProvider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file)

        // The session covers the whole file text, for both of its ranges.
        InspectionEngine.withSession(file, file.textRange, file.textRange, null, true) { session ->
            val optimizedInspectionsElementMap = ClassToObjectsMap<JSInspectionToolWrapper>()
            val inspectionProfile = InspectionProjectProfileManager.getInstance(project).currentProfile
            for (toolsImpl in InspectionProjectProfileManager.getInstance(project).currentProfile.tools) {
                // A tool is used only if it has a display key, is enabled for this file, is a
                // JSInspection and names element classes to visit.
                val highlightDisplayKey = HighlightDisplayKey.find(toolsImpl.tool.shortName) ?: continue
                if (!inspectionProfile.isToolEnabled(highlightDisplayKey, file)) {
                    continue
                }
                val jsInspection = toolsImpl.tool.tool as? JSInspection ?: continue
                val elementsToOptimizeForTSServiceHighlighting = jsInspection.elementsToOptimizeForTSServiceHighlighting
                if (elementsToOptimizeForTSServiceHighlighting.isEmpty()) continue

                val toolWrapper = JSInspectionToolWrapper.create(session, toolsImpl.tool) ?: continue
                optimizedInspections.add(toolWrapper)
                for (elementClass in elementsToOptimizeForTSServiceHighlighting) {
                    optimizedInspectionsElementMap.putObject(elementClass, toolWrapper)
                }
            }
            // Shared across all service errors, so an ancestor common to several errors is visited
            // once, and the walk for a later error stops when it reaches it.
            val processedElements: MutableSet<PsiElement?> = HashSet()
            for (result in serviceErrors) {
                val elementInfo = JSLanguageServiceUtil.getElementInfo(file, document, result) ?: continue
                val element = elementInfo.element ?: continue
                // Walks from the error's element toward the file. An element that is new but not
                // accepted by checkerProvider.skipErrors is still marked processed, and the walk
                // stops there.
                PsiTreeUtil.treeWalkUp(
                    element,
                    file,
                     PairProcessor { e: PsiElement?, prevParent: PsiElement? ->
                        if (processedElements.add(e) && checkerProvider.skipErrors(e)) {
                            // Every inspection registered for this element's class or any of its
                            // supertypes visits it.
                            for (o in optimizedInspectionsElementMap.valuesFor(e!!.javaClass)) {
                                o.visit(e)
                            }
                        } else {
                            return@PairProcessor false
                        }
                        // The walk continues upward only until it has visited a JSExecutionScope.
                        // For an error inside a function body, elements up to the enclosing scope
                        // are visited, and nothing above it.
                        e !is JSExecutionScope
                    }
                )
            }
        }

        // Results are flattened inspection by inspection, in the order the inspections were
        // registered.
        return optimizedInspections.flatMap { tool ->
            tool.problemsHolder.results.map { problemDescriptor ->
                JSProblemDescriptor(problemDescriptor, tool.toolShortName)
            }
        }
    }

    /**
     * range is an absolute file range, unlike the element-relative range a ProblemDescriptor
     * holds.
     */
    private data class JSIdeQuickFix(val quickFix: IntentionAction, val displayName: String?, val range: TextRange, val key: HighlightDisplayKey)

    fun convertToHighlightingInfos(file: PsiFile,
                                   serviceErrors: List<JSAnnotationError>,
                                   ideProblems: List<JSProblemDescriptor>,
                                   languageService: JSLanguageService): List<HighlightInfo> {
        val vFile = file.virtualFile
        /**
         * Files outside the local file system produce no highlights.
         */
        if (vFile == null || !vFile.isInLocalFileSystem) return listOf()

        val project = file.project
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return listOf()
        /**
         * Three forms of the file path are kept because a service error may name the file in any
         * of them.
         */
        val simplePath = vFile.path
        val canonicalPath = vFile.canonicalPath
        val fileSystem = vFile.fileSystem

        val nioPath = fileSystem.getNioPath(vFile) ?: return listOf()
        val ioPath = nioPath.asLocalFilePath()
        val highlightQuickFixes = mutableListOf<JSIdeQuickFix>()
        for (ideProblem in ideProblems) {
            val problemDescriptor = ideProblem.problemDescriptor
            val range = problemDescriptor.getTextRangeInElement()
            val element = problemDescriptor.psiElement ?: continue
            val highlightDisplayKey = HighlightDisplayKey.find(ideProblem.toolShortName) ?: continue
            // Descriptors without fixes add nothing, since only their fixes are used here.
            val problemQuickFixes = problemDescriptor.fixes ?: continue

            // The descriptor range is relative to its element, so it is shifted by the element's
            // start. An element at offset 100 with range 2..5 gives 102..105; with no range the
            // whole element range is used.
            val fixRange = range?.shiftRight(element.textRange.startOffset) ?: element.textRange

            // Each fix index gets its own wrapper, because QuickFixWrapper.wrap selects one fix of
            // the descriptor by index.
            for (i in problemQuickFixes.indices) {
                highlightQuickFixes.add(JSIdeQuickFix(
                    QuickFixWrapper.wrap(problemDescriptor, i),
                    HighlightDisplayKey.getDisplayNameByKey(highlightDisplayKey),
                    fixRange,
                    highlightDisplayKey)
                )
            }
        }
        /**
         * Sorting by start offset lets registerAnnotation, whose filter keeps this order, register
         * fixes in document order.
         */
        highlightQuickFixes.sortWith(Comparator.comparingInt { i -> i.range.startOffset })
        val holder = ArrayList<HighlightInfo>(serviceErrors.size)
        for (result in serviceErrors) {
            val annotationFilePath = result.absoluteFilePath
            if (StringUtil.isEmpty(annotationFilePath)
                || !FileUtil.pathsEqual(annotationFilePath, simplePath)
                && !FileUtil.pathsEqual(annotationFilePath, canonicalPath)
                && !FileUtil.pathsEqual(annotationFilePath, ioPath)) {
                // skip errors reported for other files
                continue
            }
            val elementInfo = JSLanguageServiceUtil.getElementInfo(file, document, result) ?: continue
            val element = elementInfo.element
            val range: TextRange? = elementInfo.range
            // An error with neither an element nor a range has no place in the editor.
            if (element == null && range == null) continue
            registerAnnotation(file, result, element, range, languageService, document, highlightQuickFixes)?.also {
                holder.add(it)
            }
        }
        return holder
    }

    private fun registerAnnotation(file: PsiFile, result: JSAnnotationError, element: PsiElement?, range: TextRange?, languageService: JSLanguageService, document: Document, quickFixes: List<JSIdeQuickFix>): HighlightInfo? {
        // convertToHighlightingInfos skips errors where both are null, so at least one is present
        // here.
        assert(element != null || range != null)
        val message = result.description
        // An explicit range from the service wins over the element's range.
        val actualRange = range ?: element!!.textRange
        // Without an explicit type, ERROR maps to GENERIC_ERROR and any other severity is
        // converted from the severity itself.
        val highlightType = result.highlightType
            ?: if (result.severity === HighlightSeverity.ERROR) ProblemHighlightType.GENERIC_ERROR else HighlightInfo.convertSeverityToProblemHighlight(result.severity)
        val highlightInfoType = ProblemDescriptorUtil.getHighlightInfoType(highlightType, result.severity, SeverityRegistrar.getSeverityRegistrar(file.project))

        // The tooltip falls back to the description; it is passed as already-escaped text.
        val tooltip = result.tooltipText ?: message
        val builder: HighlightInfo.Builder = HighlightInfo.newHighlightInfo(highlightInfoType)
            .range(actualRange)
            .description(message)
        builder.escapedToolTip(tooltip)
        if (isAnnotationAtEndOfLine(actualRange, document)) {
            builder.endOfLine()
        }
        // Only IDE fixes whose range intersects this highlight are attached, each with its own
        // range and inspection key.
        quickFixes
            .filter { fix -> actualRange.intersects(fix.range) }
            .forEach { fix -> builder.registerFix(fix.quickFix, null, fix.displayName, fix.range, fix.key) }
        // Fixes from the service itself carry no range, display name or key, so they apply to the
        // whole highlight.
        languageService.getServiceFixes(file, element, result).forEach { fix -> builder.registerFix(fix, null, null, null, null) }
        return builder.create()
    }

    private fun isAnnotationAtEndOfLine(annotation: Segment, document: Document): Boolean {
        val startOffset = annotation.startOffset
        val endOffset = annotation.endOffset
        if (startOffset >= document.textLength) {
            // a range starting at or past the document end counts as end of line
            return true
        }
        // True only when the range starts on a newline and is empty or one character long. A range
        // 10..11 over a newline at offset 10 is true; 10..12 is false, as is any range starting on
        // another character.
        return document.immutableCharSequence[startOffset] == '\n' &&
                (startOffset == endOffset || endOffset == startOffset + 1)
    }
}
