// Stand-in for the remote terminal session's model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class RdTerminalSession {
  val output = Signal<String>()
  val outputConnected = Property(false)
}

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

class Property<T>(@Volatile var value: T) {
  /**
   * Only stores the value, unlike rd's property, whose set also fires its change signal.
   */
  fun set(value: T) {
    this.value = value
  }
}
