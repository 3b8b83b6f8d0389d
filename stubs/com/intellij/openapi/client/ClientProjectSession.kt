// Stand-in for the host IDE's per-client project session.
package com.intellij.openapi.client

class ClientProjectSession
