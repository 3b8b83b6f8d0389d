/*
 * Feeds standard input into a terminal session and copies what the input stream yields to standard
 * output, then forwards each port given as an argument, checks the mapping and stops it again. A
 * background thread fires each chunk of standard input as the session's output, while the main
 * thread copies the stream until the lifetime ends. The port phase shares `localPorts` between the
 * actions and the `reached` check. `awaitState` runs each action and then waits on the manager's
 * state signals until every expected mapping is reported.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.project.projectId
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingApi

/**
 * Does the host's part: standard input plays the terminal's output, each argument is a remote port.
 */
fun main(args: Array<String>) {
  val lifetime = LifetimeDefinition()
  val session = RdTerminalSession()
  // Built before the reader thread starts because the stub signal drops any value fired while no
  // handler is advised.
  val stream = ThinClientTerminalInputStream(lifetime, session)
  thread {
    val chunk = ByteArray(4096)
    while (true) {
      val count = System.`in`.read(chunk)
      if (count < 0) break
      // ISO-8859-1 maps each byte from 0 to 255 to one char, so a 4096-byte chunk becomes a
      // 4096-char string with no decoding errors.
      session.output.fire(String(chunk, 0, count, Charsets.ISO_8859_1))
    }
    // Ending the lifetime at end of input is what lets `copyTo` return, since the tests expect
    // reads to give -1 once the lifetime ends and buffered bytes are drained.
    lifetime.terminate()
  }
  stream.copyTo(System.out)
  System.out.flush()

  val scope = CoroutineScope(Dispatchers.Default)
  val manager = ThinClientTerminalPortForwardingManager(scope)
  val project = Project("example")
  val persistence = ThinClientTerminalPortForwardingPersistenceService(project)
  val machine = object : EelMachine {}
  val descriptor = object : EelDescriptor {}
  // An argument that is not a number throws NumberFormatException here, before any port is
  // forwarded.
  val ports = args.map { it.toInt() }
  // Maps each remote port to the local port expected from the manager, where null means it should
  // not be forwarded.
  val localPorts = mutableMapOf<Int, Int?>()
  fun printState() {
    localPorts.keys.forEach { println("$it -> ${manager.getForwardedLocalPort(machine, it) ?: "none"}") }
    println("persisted: ${TerminalPortForwardingApi.getInstance().persistedPorts(project.projectId())}")
  }
  runBlocking {
    // With no arguments the map is empty, so `all` is true and each `awaitState` returns right
    // after its action.
    val reached = { localPorts.all { (remote, local) -> manager.getForwardedLocalPort(machine, remote) == local } }
    manager.awaitState(reached) {
      ports.forEach {
        localPorts[it] = manager.forwardPort(descriptor, it)
        persistence.persistPort(it)
      }
    }
    printState()
    manager.awaitState(reached) {
      ports.forEach {
        // Set to null before stopping, so `reached` holds only once the manager reports no
        // mapping.
        localPorts[it] = null
        manager.stopForwarding(machine, it)
        persistence.deletePersistedPort(it)
      }
    }
    printState()
  }
  scope.cancel()
}

/**
 * Runs [action], then waits on [stateChangedFlow] until [reached] holds. It listens before acting, so
 * no signal of a change is missed.
 */
internal suspend fun ThinClientTerminalPortForwardingManager.awaitState(reached: () -> Boolean, action: suspend () -> Unit) =
  coroutineScope {
    // Conflated, so a burst of state changes leaves one pending signal, which is enough because
    // `reached` is checked again after each receive.
    val signals = Channel<Unit>(Channel.CONFLATED)
    val listening = launch(start = CoroutineStart.UNDISPATCHED) { stateChangedFlow.collect { signals.send(Unit) } }
    action()
    // If the state already holds after the action, no signal is awaited.
    while (!reached()) signals.receive()
    // Without this cancel the endless collector would keep `coroutineScope` from returning.
    listening.cancel()
  }
