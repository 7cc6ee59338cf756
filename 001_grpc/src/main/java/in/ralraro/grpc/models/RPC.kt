/*
 * Models one RPC as request and response message patterns and derives variants from them. A
 * resolver over both messages' patterns serves newBasedOn, which expands an example-less request
 * into variants, and negativeBasedOn, which pairs each request mutation with an error response.
 */
package `in`.ralraro.grpc.models

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.ExactValuePattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.ListPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.Row
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.grpc.pattern.MessagePattern
import `in`.ralraro.grpc.pattern.withNegativeConstraints
import `in`.ralraro.grpc.utils.getErrorResponsePattern
import `in`.ralraro.grpc.utils.toOptional
import io.grpc.Status

data class RPC(val name: String, val requestType: MessagePattern, val responseType: MessagePattern) {
    val responsePattern = responseType.pattern
    val requestPattern = requestType.pattern

    /**
     * Each copy made by newBasedOn or negativeBasedOn builds its own resolver from its own
     * patterns.
     */
    private val resolver = Resolver(newPatterns = allRPCPatterns)
    val allRPCPatterns: Map<String, Pattern>
        get() {
            // On a key in both maps, the response entry overrides the request entry.
            return requestType.pattern.pattern + responseType.pattern.pattern
        }

    fun isResponseListWithObjectPattern(name: String): Boolean {
        // A missing key gives null and fails the is check, so getValue runs only on present keys.
        val withName = (responsePattern.pattern[name] is ListPattern && responsePattern.pattern.getValue(name).pattern is JSONObjectPattern)
        val withOptional = (responsePattern.pattern[name.toOptional()] is ListPattern && responsePattern.pattern.getValue(name.toOptional()).pattern is JSONObjectPattern)
        return (withName || withOptional)
    }

    fun isResponseObjectPattern(name: String): Boolean {
        val withName = (responsePattern.pattern[name] is JSONObjectPattern)
        val withOptional = (responsePattern.pattern[name.toOptional()] is JSONObjectPattern)
        return (withName || withOptional)
    }

    fun newBasedOn(): List<RPC> {
        // With an example set, the RPC is returned as is; without one, each generated request
        // pattern gives its own copy.
        if (requestType.example == null) {
            return requestPattern.newBasedOn(Row(), resolver).map { pattern ->
                this@RPC.copy(requestType = this@RPC.requestType.copy(pattern = pattern))
            }
        }

        return listOf(this)
    }

    fun negativeBasedOn(): List<Mutated<RPC>> {
        // Every negative request variant expects an error response whose code is exactly
        // INVALID_ARGUMENT's value. The examples are dropped, so the mutated request is sent.
        return requestPattern.withNegativeConstraints(Row(), resolver).map {
            // Each mutated value is used as a JSONObjectPattern to replace the request pattern.
            val pattern = it.value as JSONObjectPattern
            Mutated(this.copy(
                requestType = this.requestType.copy(pattern = pattern, example = null),
                responseType = this.responseType.copy(pattern = getErrorResponsePattern(ExactValuePattern(NumberValue(Status.INVALID_ARGUMENT.code.value()))), example = null)
            ), it.mutationDetail)
        }.toList()
    }
}
