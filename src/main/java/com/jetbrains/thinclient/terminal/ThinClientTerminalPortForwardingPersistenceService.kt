/*
 * Implements the frontend port-forwarding persistence contract by handing each request to
 * TerminalPortForwardingApi, along with this project's id and the remote port.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import com.intellij.terminal.frontend.view.portForwarding.TerminalPortForwardingPersistenceService
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi

/**
 * Persist/un-persist a forwarded port for the current project.
 */
class ThinClientTerminalPortForwardingPersistenceService(private val project: Project) :
  TerminalPortForwardingPersistenceService {
  /**
   * Only the remote port number is sent, and the call suspends until the API call returns.
   */
  override suspend fun persistPort(remotePort: Int) {
    TerminalPortForwardingApi.getInstance().persistPort(project.projectId(), remotePort)
  }

  /**
   * Passes the same project id and remote port as persistPort does.
   */
  override suspend fun deletePersistedPort(remotePort: Int) {
    TerminalPortForwardingApi.getInstance().deletePersistedPort(project.projectId(), remotePort)
  }
}
