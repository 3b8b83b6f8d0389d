/*
 * Stores a per-session lifetime definition on each client project session through a
 * user-data-backed property.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.userData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private var ClientProjectSession.disabledNotificationLt: LifetimeDefinition by userData()
