// Stand-in for the remote-development RPC's API types: only what this project calls.
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApi<Metadata>

annotation class Rpc

class RemoteApiDescriptor<T : RemoteApi<*>>(val apiClass: KClass<T>)

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
