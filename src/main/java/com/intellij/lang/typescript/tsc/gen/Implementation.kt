/*
 * Bit-flag check: true when this value and flag share any set bit, e.g. 6 intersects 4.
 */
package com.intellij.lang.typescript.tsc.gen

infix fun Int.intersects(flag: Int): Boolean {
  return (this and flag) != 0
}


val Node.computedProperty: Boolean? get() = (this as NodeBase).data[NodeObjectProperty.computedProperty] as Boolean?
