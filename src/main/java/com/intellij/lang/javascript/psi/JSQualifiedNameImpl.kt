package com.intellij.lang.javascript.psi

/**
 * A name within the names of the namespaces, modules and classes around it: A.B.C.
 */
class JSQualifiedNameImpl private constructor(val name: String, val parent: JSQualifiedNameImpl?) {
  /**
   * Example: C with parent B, whose parent is A, prints A.B.C.
   */
  override fun toString(): String = if (parent == null) name else "$parent.$name"

  override fun equals(other: Any?): Boolean = other is JSQualifiedNameImpl && other.name == name && other.parent == parent

  override fun hashCode(): Int = name.hashCode() * 31 + (parent?.hashCode() ?: 0)

  companion object {
    /** Null for a declaration without name. */
    @JvmStatic
    fun fromQualifiedNamedElement(element: JSElementBase): JSQualifiedNameImpl? {
      val name = element.name?.takeIf { it.isNotEmpty() } ?: return null
      // The nearest JSElementBase above is the container. When it has no name, the chain stops and
      // the name stays unqualified.
      val container = generateSequence(element.parent) { it.parent }.filterIsInstance<JSElementBase>().firstOrNull()
      return JSQualifiedNameImpl(name, container?.let { fromQualifiedNamedElement(it) })
    }
  }
}
