/*
 * Checks the input stream against the stub session by firing output strings and reading bytes
 * back, sometimes from a second thread. Each test uses its own fresh lifetime, session and stream.
 */
package com.jetbrains.thinclient.terminal

import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ThinClientTerminalInputStreamTest {
  private val lifetime = LifetimeDefinition()
  private val session = RdTerminalSession()
  private val stream = ThinClientTerminalInputStream(lifetime, session)

  @Test
  fun readsChunksInOrderAndBufferedBytesAfterTheEnd() {
    assertTrue(session.outputConnected.value)
    // The empty chunk in the middle must neither end the stream nor add bytes, so "ab" followed by
    // "c" is expected.
    listOf("ab", "", "c").forEach { session.output.fire(it) }
    assertEquals("ab", String(stream.readNBytes(2)))
    lifetime.terminate()
    // Bytes already received are still returned after the lifetime ends, and only then does the
    // stream end.
    assertEquals("c", String(stream.readAllBytes()))
    assertEquals(-1, stream.read(ByteArray(1), 0, 1))
    assertEquals(-1, stream.read())
  }

  @Test(timeout = 5000)
  fun readerGetsAllOutputThatArrivesWhileItReads() {
    thread {
      repeat(100_000) { session.output.fire("x") }
      lifetime.terminate()
    }
    assertEquals(100_000, stream.readAllBytes().size)
  }

  @Test(timeout = 5000)
  fun readerWakesForAChunkThatArrivesAsItStartsWaiting() {
    val read = AtomicInteger()
    // The writer fires each byte only after the reader has taken the previous one, so every chunk
    // arrives just as the reader waits, and a missed wakeup hangs until the timeout.
    thread { repeat(10_000) { while (read.get() < it) Thread.onSpinWait(); session.output.fire("x") } }
    repeat(10_000) { assertEquals('x'.code, stream.read()); read.incrementAndGet() }
  }

  @Test(timeout = 5000)
  fun blockedReaderEndsWithTheLifetime() {
    var result = 0
    val reader = thread { result = stream.read(ByteArray(1), 0, 1) }
    // Spins until the reader is parked, so termination hits a blocked read.
    while (reader.state != Thread.State.WAITING) Thread.onSpinWait()
    lifetime.terminate()
    reader.join()
    assertEquals(-1, result)
  }
}
