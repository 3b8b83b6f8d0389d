// Stand-in for the host IDE's user data delegate.
package com.intellij.openapi.rd.util

import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T : Any> userData(): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {
  private val values = WeakHashMap<Any, T>()

  override fun getValue(thisRef: Any, property: KProperty<*>): T =
    synchronized(values) { values.getValue(thisRef) }

  override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
    synchronized(values) { values[thisRef] = value }
  }
}
