/*
 * Persists a port for two projects through the service and reads the sets back from the shared API
 * singleton by project id. This checks that deleting a port affects only its own project.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi

class ThinClientTerminalPortForwardingPersistenceServiceTest {
  /**
   * The API is one instance for the whole process, so the distinct project names keep these sets
   * apart from other tests.
   */
  private val api = TerminalPortForwardingApi.getInstance()

  @Test
  fun persistsAndDeletesUnderTheProjectId() = runBlocking {
    val project = Project("persist-one")
    val other = Project("persist-other")
    // The other project's copy of 6001 must survive the deletion below.
    ThinClientTerminalPortForwardingPersistenceService(other).persistPort(6001)
    val service = ThinClientTerminalPortForwardingPersistenceService(project)
    service.persistPort(6001)
    assertEquals(setOf(6001), api.persistedPorts(project.projectId()))
    service.deletePersistedPort(6001)
    assertEquals(emptySet(), api.persistedPorts(project.projectId()))
    assertEquals(setOf(6001), api.persistedPorts(other.projectId()))
  }
}
