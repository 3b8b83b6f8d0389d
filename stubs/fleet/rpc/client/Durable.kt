// Stand-in for the RPC client's retry on reconnect: the backend here is in-process and never drops.
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()
