/*
 * Builds one test scenario per RPC of a gRPC service and runs it. The request is the RPC's example
 * payload or one generated from its request pattern, sent through GrpcClient. The response is
 * checked against the example response if there is one, otherwise against the response pattern.
 * Positive and negative variants are copies with a different RPC, a name prefix and suffix, and,
 * for negative ones, an expected INVALID_ARGUMENT status.
 */
package `in`.ralraro.grpc.scenario

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.utilities.jsonStringToValueMap
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.grpc.client.GrpcClient
import `in`.ralraro.grpc.models.Mutated
import `in`.ralraro.grpc.models.RPC
import `in`.ralraro.grpc.models.Service
import io.grpc.Status

data class GrpcScenario(
    private val packageName: String,
    val serviceName: String,
    val rpc: RPC,
    private val pbFilePath: String,
    private val scenarioNamePrefix: String = "",
    private val scenarioNameSuffix: String = "",
    val expectedStatusCode: Status.Code = Status.Code.OK
) {
    companion object {
        fun from(service: Service, pbFilePath: String): List<GrpcScenario> {
            // One scenario per RPC, each with empty name affixes and an expected status of OK.
            return service.rpcs.map { rpc ->
                GrpcScenario(
                    service.packageName,
                    service.name,
                    rpc,
                    pbFilePath
                )
            }
        }
    }

    /**
     * Initializers run again on copy(), so each variant gets a resolver built from its own RPC's
     * patterns.
     */
    val resolver: Resolver =
        Resolver(newPatterns = rpc.allRPCPatterns)

    /**
     * For example, prefix "[+ve] ", package "a.b", service "S" and RPC "Get" give "[+ve]
     * a.b.S/Get".
     */
    val scenarioName: String =
        "$scenarioNamePrefix$packageName.$serviceName/${rpc.name}$scenarioNameSuffix"

    /**
     * Same as scenarioName without the affixes; this is the method name the client calls.
     */
    val fullMethodName: String = "$packageName.$serviceName/${rpc.name}"

    /**
     * Returns the result, the request sent and the response received.
     */
    fun execute(): Triple<Result, String, String> {
        val requestPayload = this.requestPayload()
        val responseJson = this.invokeGrpc(requestPayload)

        // A response example takes precedence, and the response pattern is then not consulted.
        if (rpc.responseType.example != null) {
            return Triple(this.compareExampleResponse(responseJson), requestPayload, responseJson)
        }

        val actualResponse = rpc.responsePattern.parse(responseJson, resolver)
        return Triple(rpc.responsePattern.matches(actualResponse, resolver), requestPayload, responseJson)
    }

    fun newBasedOn(): List<GrpcScenario> {
        return rpc.newBasedOn().map { variant: RPC ->
            this.copy(
                rpc = variant,
                scenarioNamePrefix = "[+ve] ",
                scenarioNameSuffix = when {
                    // Only variants whose request has an example get a suffix naming that example.
                    variant.requestType.example != null -> " | example: ${variant.requestType.exampleName}"
                    else -> ""
                }
            )
        }
    }

    fun negativeBasedOn(): List<GrpcScenario> {
        return rpc.negativeBasedOn().map { mutated: Mutated<RPC> ->
            this.copy(
                rpc = mutated.value,
                scenarioNamePrefix = "[-ve] ",
                scenarioNameSuffix = " | Mutation: ${mutated.mutationDetail}",
                expectedStatusCode = Status.Code.INVALID_ARGUMENT
            )
        }
    }

    private fun compareExampleResponse(responseJson: String): Result {
        // Both sides are parsed from JSON text into objects before matching.
        val actualResponse = JSONObjectValue(jsonStringToValueMap(responseJson))
        val expectedResponse = JSONObjectValue(jsonStringToValueMap(rpc.responseType.exampleValue))
        return expectedResponse.exactMatchElseType().matches(actualResponse, resolver)
    }

    private fun requestPayload(): String {
        return when {
            // The example payload is sent verbatim; otherwise a fresh payload is generated.
            rpc.requestType.example != null -> rpc.requestType.exampleValue
            else -> rpc.requestPattern.generate(resolver).jsonObject.toString()
        }
    }

    // Target host and port are read from the HOST and PORT system properties
    private fun invokeGrpc(requestPayload: String): String {
        val host = System.getProperty("HOST")
        // Throws if PORT is unset or not an integer; a missing HOST throws on the next line.
        val port = System.getProperty("PORT").toInt()
        val client = GrpcClient.with(host!!, port)

        return client.sendRequest(
            pbFilePath,
            rpc.requestType.name,
            rpc.responseType.name,
            fullMethodName,
            requestPayload
        )
    }
}
