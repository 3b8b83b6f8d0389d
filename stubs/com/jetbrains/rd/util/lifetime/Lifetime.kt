// Stand-in for the RPC framework's lifetimes.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = mutableListOf<() -> Unit>()

  @Volatile
  internal var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    val later = synchronized(actions) { isAlive && actions.add(action) }
    if (!later) action()
  }

  protected fun end() {
    val ended = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList()
    }
    // Runs actions in the order they were added, while rd runs them in reverse.
    ended.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = end()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive
