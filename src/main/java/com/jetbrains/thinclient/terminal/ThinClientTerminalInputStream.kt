package com.jetbrains.thinclient.terminal

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.concurrency.Semaphore
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.io.InputStream
import java.util.ArrayDeque

/**
 * An [InputStream] for receiving the output from the terminal session.
 *
 * This stream also sends notifications that it is a display end for the terminal.
 */
class ThinClientTerminalInputStream(private val lifetime: Lifetime, model: RdTerminalSession) : InputStream() {
  private val buffer = ArrayDeque<Byte>(1000)
  private val semaphore = Semaphore()

  init {
    model.output.advise(lifetime) {
      if (it.isEmpty()) return@advise
      synchronized(buffer) {
        it.forEach {
          buffer.addLast(it.toByte())
        }
        semaphore.up()
      }
    }
    // Marks this stream as the display end, so output is delivered to it.
    model.outputConnected.set(true)
    // Wakes any reader blocked in waitData so it can observe termination instead of waiting
    // forever.
    lifetime.onTermination { synchronized(buffer) { semaphore.up() } }
  }

  override fun read(): Int {
    waitData()
    synchronized(buffer) {
      return if (buffer.size > 0) buffer.removeFirst().toInt() and 0xFF else -1
    }
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    waitData()
    synchronized(buffer) {
      var i = 0
      while (buffer.size > 0 && i < len) {
        b[off + i] = buffer.removeFirst()
        i++
      }
      // Returning -1 when nothing was copied signals end of stream; this happens after the
      // lifetime ends and the buffer is drained, because waitData then returns without blocking.
      return if (i > 0) i else -1
    }
  }

  private fun waitData() {
    // Once the lifetime is over, never block: remaining bytes are still drained, then reads report
    // end of stream.
    if (lifetime.isNotAlive) return
    synchronized(buffer) {
      if (buffer.size > 0 || lifetime.isNotAlive) return
      // Each output chunk raises the semaphore once, so down() then waitFor() blocks until the
      // next chunk arrives or the lifetime terminates; both raise it under this lock, so neither
      // is missed.
      semaphore.down()
    }
    try {
      semaphore.waitFor()
    } catch (_: ProcessCanceledException) {
      // Cancellation while waiting is ignored
    }
  }
}
