// Stand-in for the host IDE's counting semaphore.
package com.intellij.util.concurrency

class Semaphore {
  private val lock = Object()
  private var count = 0

  fun down() = synchronized(lock) { count++ }

  fun up() = synchronized(lock) {
    if (count > 0) count--
    lock.notifyAll()
  }

  fun waitFor() = synchronized(lock) {
    while (count > 0) lock.wait()
  }
}
