package com.jetbrains.thinclient.terminal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.terminal.frontend.view.portForwarding.TerminalPortForwardingManager
import fleet.rpc.client.durable
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingEvent

class ThinClientTerminalPortForwardingManager(
  private val coroutineScope: CoroutineScope,
) : TerminalPortForwardingManager {

  /**
   * The list of currently forwarded remote ports.
   */
  private val forwardedPorts = AtomicReference(listOf<ForwardedPort>())

  private val mutableStateChangedFlow = MutableSharedFlow<Unit>(
    replay = 0,
    extraBufferCapacity = 1,
    // If we reach the extra capacity, drop the oldest event.
    // The event is just a signal to recalculate something, and the content doesn't matter.
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  override val stateChangedFlow: Flow<Unit> = mutableStateChangedFlow.asSharedFlow()

  init {
    coroutineScope.launch {
      durable {
        val api = TerminalPortForwardingApi.getInstance()
        api.events().collect { event ->
          when (event) {
            is TerminalPortForwardingEvent.PortAdded -> {
              // The lambda may run more than once if another update races, so it only builds a new
              // list. Filtering before appending keeps at most one entry per remote port, with the
              // newest mapping last.
              forwardedPorts.updateAndGet { currentForwardedPorts ->
                // If remote port was already forwarded, remove the old value
                currentForwardedPorts.filter { it.remotePort != event.remotePort } +
                  ForwardedPort(event.remotePort, event.localPort)
              }
            }
            is TerminalPortForwardingEvent.PortRemoved -> {
              forwardedPorts.updateAndGet { currentForwardedPorts ->
                currentForwardedPorts.filter { it.remotePort != event.remotePort }
              }
            }
          }

          // The list is updated before signalling, so listeners see the new state. Since extra
          // capacity is 1 with DROP_OLDEST, emit never suspends, and with no subscriber the signal
          // is lost.
          mutableStateChangedFlow.emit(Unit)

          if (LOG.isDebugEnabled) {
            LOG.debug("Received event: $event")
            LOG.debug("Current forwarded ports: ${forwardedPorts.get()}")
          }
        }
      }
    }
  }

  /**
   * Returns the local port on which the given [remotePort] is forwarded, or `null` if the port is not forwarded.
   */
  override fun getForwardedLocalPort(eelMachine: EelMachine, remotePort: Int): Int? {
    // Lock-free read of the current snapshot, which holds at most one match per remote port.
    return forwardedPorts.get().firstOrNull { it.remotePort == remotePort }?.localPort
  }

  /**
   * Requests port forwarding for the specified [remotePort] and returns the local port on which the remote port can be accessed.
   */
  override suspend fun forwardPort(eelDescriptor: EelDescriptor, remotePort: Int): Int? {
    val api = TerminalPortForwardingApi.getInstance()
    // The returned port is not stored here, so lookups may return null until the matching
    // PortAdded event arrives.
    val localPort = api.forwardPort(remotePort)

    if (LOG.isDebugEnabled) {
      LOG.debug("Forwarded remote port $remotePort -> $localPort")
    }

    return localPort
  }

  /**
   * Requests stop of port forwarding for the specified [remotePort].
   * The function is non-blocking, so the use site may not have the result immediately.
   */
  override fun stopForwarding(eelMachine: EelMachine, remotePort: Int) {
    // Removal from the list happens only when the PortRemoved event comes back, not when this
    // request completes.
    coroutineScope.launch {
      val api = TerminalPortForwardingApi.getInstance()
      api.stopForwarding(remotePort)

      if (LOG.isDebugEnabled) {
        LOG.debug("Scheduled $remotePort forwarding stop")
      }
    }
  }

  private data class ForwardedPort(val remotePort: Int, val localPort: Int)

  companion object {
    private val LOG: Logger = logger<ThinClientTerminalPortForwardingManager>()
  }
}
