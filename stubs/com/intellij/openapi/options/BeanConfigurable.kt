// Stand-in for the IDE platform's BeanConfigurable: check boxes bound to properties of a bean.
package com.intellij.openapi.options

import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.reflect.KMutableProperty0

abstract class BeanConfigurable<T : Any> protected constructor(protected val instance: T) : UnnamedConfigurable {
  private val boxes = ArrayList<Pair<JCheckBox, KMutableProperty0<Boolean>>>()

  protected fun checkBox(title: String, prop: KMutableProperty0<Boolean>) {
    boxes.add(JCheckBox(title, prop.get()) to prop)
  }

  override fun createComponent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    boxes.forEach { add(it.first) }
  }

  override fun isModified(): Boolean = boxes.any { it.first.isSelected != it.second.get() }

  override fun apply() = boxes.forEach { it.second.set(it.first.isSelected) }

  override fun reset() = boxes.forEach { it.first.isSelected = it.second.get() }
}
