/*
 * Drives the manager through forwarding a port, forwarding it again and stopping it. After each
 * step, `awaitState` waits until `getForwardedLocalPort` matches the value just expected.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import kotlin.test.Test
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ThinClientTerminalPortForwardingManagerTest {
  private val machine = object : EelMachine {}
  private val manager = ThinClientTerminalPortForwardingManager(CoroutineScope(Dispatchers.Default))

  @Test
  fun forwardsReforwardsAndStops() = runBlocking {
    withTimeout(5000) {
      var expected: Int? = null
      val reached = { manager.getForwardedLocalPort(machine, 5001) == expected }
      manager.awaitState(reached) { expected = manager.forwardPort(object : EelDescriptor {}, 5001) }
      val first = expected
      // Forwarding the same remote port a second time is expected to report a different local
      // port.
      manager.awaitState(reached) { expected = manager.forwardPort(object : EelDescriptor {}, 5001) }
      assertNotEquals(first, expected)
      manager.awaitState(reached) {
        expected = null
        manager.stopForwarding(machine, 5001)
      }
      // A port that was never forwarded is expected to give null.
      assertNull(manager.getForwardedLocalPort(machine, 5002))
    }
  }
}
