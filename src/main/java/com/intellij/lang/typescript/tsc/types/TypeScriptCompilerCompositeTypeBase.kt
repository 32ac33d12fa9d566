/*
 * Supplies the behaviour shared by union and intersection types that wrap a compiler type. The
 * member types are converted from the wrapped type on demand. Function-type lookup, the separator
 * and text building are handed to JSCompositeTypeBaseImpl, with this type passed in as the
 * composite. Type text is written in its alias form when that succeeds, and otherwise the
 * converted members are joined with the separator.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.UnionOrIntersectionType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ProcessingContext

import java.util.stream.Stream

internal abstract class TypeScriptCompilerCompositeTypeBase<T : UnionOrIntersectionType>(
      tscType: T,
      project: Project,
      source: JSTypeSource
) : TypeScriptCompilerTypeDelegate<T>(tscType, project, source), JSUnionOrIntersectionType {

    /**
     * This is computed again on every access. Members are ordered by their compiler id so the list
     * order stays stable, and any member the converter maps to null is dropped rather than kept.
     */
    override final val types: List<JSType>
        get() = project.service<TypeScriptCompilerTypeConverter>().let { converter ->
            tscType.types
                  .sortedBy { it.id }
                  .mapNotNull { converter.toJSType(it) }
        }

    override final fun getFunctionTypesImpl(processingContext: ProcessingContext, newCallSignatures: Boolean): Stream<JSType> =
        JSCompositeTypeBaseImpl.getFunctionTypesImpl(this, processingContext, newCallSignatures)

    override final fun getTypeSeparator(format: TypeTextFormat): String =
        JSCompositeTypeBaseImpl.getTypeSeparator(this, format)

    override final fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
        // A true result means the alias form has already been written to the builder, so the
        // members must not be appended after it.
        if (buildAliasedTypeText(format, builder)) return
        // The delimiter depends on the format, so it is looked up per call rather than stored.
        val delimiter = getTypeSeparator(format)
        return JSCompositeTypeBaseImpl.buildTypeTextImpl(this, format, delimiter, builder)
    }
}
