// Stand-in for the remote-development RPC's disconnection error: only what this project calls.
package fleet.rpc.client

class RpcClientDisconnectedException(message: String) : RuntimeException(message)
