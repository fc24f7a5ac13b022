// Stand-in for the IDE platform's RPC client: only what this project calls. The calls go to the
// backend's implementation of the API, registered under the extension point
// com.intellij.platform.rpc.backend.remoteApiProvider; with none (no backend connected) the client
// is disconnected.
package com.intellij.platform.rpc

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.RpcClientDisconnectedException

object RemoteApiProviderService {
  private val BACKEND_EP = ExtensionPointName<RemoteApi<*>>("com.intellij.platform.rpc.backend.remoteApiProvider")

  suspend fun <T : RemoteApi<*>> resolve(descriptor: RemoteApiDescriptor<T>): T =
    BACKEND_EP.extensionList.filterIsInstance(descriptor.apiClass.java).firstOrNull()
    ?: throw RpcClientDisconnectedException("No backend for ${descriptor.apiClass.simpleName}")
}
