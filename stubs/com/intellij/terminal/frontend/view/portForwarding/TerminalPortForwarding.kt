// Stand-in for the host IDE's terminal port forwarding interfaces.
package com.intellij.terminal.frontend.view.portForwarding

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import kotlinx.coroutines.flow.Flow

interface TerminalPortForwardingManager {
  val stateChangedFlow: Flow<Unit>

  fun getForwardedLocalPort(eelMachine: EelMachine, remotePort: Int): Int?

  suspend fun forwardPort(eelDescriptor: EelDescriptor, remotePort: Int): Int?

  fun stopForwarding(eelMachine: EelMachine, remotePort: Int)
}

interface TerminalPortForwardingPersistenceService {
  suspend fun persistPort(remotePort: Int)

  suspend fun deletePersistedPort(remotePort: Int)
}
