/*
 * Holds a service's RPCs and finds one by "package.service/rpc" name, else null.
 */
package `in`.ralraro.grpc.models

data class Service(val packageName: String, val name: String, val rpcs: List<RPC>) {
    fun rpcWithFullMethodName(fullMethodName: String): RPC? =
        rpcs.firstOrNull { "$packageName.$name/${it.name}" == fullMethodName }
}
