/*
 * Returns the stored value only while the tracker's count still equals the count taken at creation
 * and the soft reference has not been cleared.
 */
package com.intellij.lang.javascript.psi.util

import com.intellij.openapi.util.ModificationTracker
import java.lang.ref.SoftReference

/** A value kept softly until the tracker moves. */
class SoftlyCachedValue<T>(value: T, private val tracker: ModificationTracker) {
  private val ref = SoftReference(value)
  private val count = tracker.modificationCount

  fun getUpToDateOrNull(): T? = if (tracker.modificationCount == count) ref.get() else null
}
