// Stand-in for the backend's port forwarding RPC: in-process, it keeps the mappings but opens no tunnel.
package org.jetbrains.plugins.terminal.block.reworked.session.rpc

import com.intellij.platform.project.ProjectId
import java.net.ServerSocket
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

sealed interface TerminalPortForwardingEvent {
  data class PortAdded(val remotePort: Int, val localPort: Int) : TerminalPortForwardingEvent

  data class PortRemoved(val remotePort: Int) : TerminalPortForwardingEvent
}

class TerminalPortForwardingApi private constructor() {
  private val lock = Any()
  private val ports = LinkedHashMap<Int, Int>()
  private val listeners = mutableListOf<SendChannel<TerminalPortForwardingEvent>>()
  private val persisted = HashMap<ProjectId, MutableSet<Int>>()

  fun events(): Flow<TerminalPortForwardingEvent> = callbackFlow {
    synchronized(lock) {
      ports.forEach { (remote, local) -> trySend(TerminalPortForwardingEvent.PortAdded(remote, local)) }
      listeners.add(channel)
    }
    awaitClose { synchronized(lock) { listeners.remove(channel) } }
  }.buffer(Channel.UNLIMITED)

  suspend fun forwardPort(remotePort: Int): Int {
    val localPort = ServerSocket(0).use { it.localPort }
    change(TerminalPortForwardingEvent.PortAdded(remotePort, localPort)) { ports[remotePort] = localPort }
    return localPort
  }

  suspend fun stopForwarding(remotePort: Int) {
    change(TerminalPortForwardingEvent.PortRemoved(remotePort)) { ports.remove(remotePort) }
  }

  suspend fun persistPort(projectId: ProjectId, port: Int) {
    synchronized(lock) { persisted.getOrPut(projectId) { LinkedHashSet() }.add(port) }
  }

  suspend fun deletePersistedPort(projectId: ProjectId, port: Int) {
    synchronized(lock) { persisted[projectId]?.remove(port) }
  }

  fun persistedPorts(projectId: ProjectId): Set<Int> = synchronized(lock) { persisted[projectId].orEmpty().toSet() }

  private fun change(event: TerminalPortForwardingEvent, update: () -> Unit) = synchronized(lock) {
    update()
    listeners.forEach { it.trySend(event) }
  }

  companion object {
    private val instance = TerminalPortForwardingApi()

    fun getInstance(): TerminalPortForwardingApi = instance
  }
}
