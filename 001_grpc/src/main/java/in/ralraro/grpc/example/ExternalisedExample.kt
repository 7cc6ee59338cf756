/*
 * Loads request and response example pairs from JSON files and turns the ones that fit a service's
 * schema into message patterns carrying the example. from reads one file's text through a custom
 * deserializer, loadExternalisedExamples finds the files, and toMessagePatterns matches each
 * example to an RPC by full method name and checks it with isInvalidExample. Examples with no
 * matching method or that fail the check are logged and dropped.
 */
package `in`.ralraro.grpc.example

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.grpc.models.RPC
import `in`.ralraro.grpc.models.Service
import `in`.ralraro.grpc.pattern.ExampleType
import `in`.ralraro.grpc.pattern.MessagePattern
import `in`.ralraro.grpc.pattern.MessagePatternExample
import `in`.ralraro.grpc.utils.consoleErrPrintlnWithTag
import `in`.ralraro.grpc.utils.getErrorResponsePattern
import java.io.File

data class ExternalisedExample(val fullMethodName: String, val request: String, val response: String, val exampleName: String) {

    companion object {
        fun from(example: String, exampleName: String): ExternalisedExample {
            val objectMapper = ObjectMapper()
            // The file name is not in the JSON, so a deserializer built per call carries it into
            // the result.
            objectMapper.registerModule(SimpleModule().addDeserializer(ExternalisedExample::class.java, ExternalisedExampleDeserializer(exampleName)))
            return objectMapper.readValue(example, ExternalisedExample::class.java)
        }

        fun loadExternalisedExamples(specFile: File): List<ExternalisedExample> {
            // Example: for /a/b/order.proto the default is /a/b/ralraro/order_examples. With
            // EXAMPLES_DIR=/x it becomes /x/order_examples; a blank EXAMPLES_DIR counts as unset.
            val defaultExternalFilesDir = specFile.absoluteFile.parentFile.resolve("ralraro/${specFile.nameWithoutExtension}_examples")
            val externalFilesDir: String? = System.getProperty("EXAMPLES_DIR")
            val externalisedExamplesDir: File = externalFilesDir?.takeIf { it.isNotBlank() }?.let { File("$it/${specFile.nameWithoutExtension}_examples") } ?: defaultExternalFilesDir

            // walk descends into subdirectories too; a missing directory gives an empty list
            // because nothing in it passes isFile.
            return externalisedExamplesDir.walk().toList().filter { it.isFile && it.extension == "json" }.map {
                from(it.readText(), it.name)
            }
        }

        fun List<ExternalisedExample>.toMessagePatterns(services: List<Service>): List<MessagePattern> {
            // The first service that has the example's method gives its RPC; none gives null.
            return this.flatMap { example ->
                when(val rpc = services.firstNotNullOfOrNull { it.rpcWithFullMethodName(example.fullMethodName) }){
                    null -> {
                        consoleErrPrintlnWithTag("Invalid request example ${example.exampleName}: ${example.request}")
                        listOf<MessagePattern>()
                    }
                    else -> {
                        // A valid example yields two patterns, the request type then the response
                        // type, each a copy of the RPC's type with the example attached.
                        if (isInvalidExample(example, rpc)) {
                            consoleErrPrintlnWithTag("Example ${example.exampleName} is not valid. Ignoring the same.")
                            emptyList()
                        } else listOf(
                            rpc.requestType.copy(example = MessagePatternExample(
                                example.fullMethodName,
                                example.request,
                                ExampleType.REQUEST_EXAMPLE,
                                example.exampleName
                            )),
                            rpc.responseType.copy(example = MessagePatternExample(
                                example.fullMethodName,
                                example.response,
                                ExampleType.RESPONSE_EXAMPLE,
                                example.exampleName
                            ))
                        )
                    }
                }
            }
        }

        private fun isInvalidExample(example: ExternalisedExample, rpc: RPC): Boolean {
            // The resolver is built from all of the RPC's patterns and shared by the three checks
            // below.
            val resolver = Resolver(newPatterns = rpc.allRPCPatterns)
            val requestMatches = matchesPattern(example.request, rpc.requestPattern, resolver)
            val responseMatches = matchesPattern(example.response, rpc.responsePattern, resolver)
            // Worked case: a matching request with a response that fails the response schema but
            // matches the error pattern counts as valid; a request that fails makes the example
            // invalid whatever the response.
            val errorResponseMatches = matchesPattern(example.response, getErrorResponsePattern(), resolver)
            // Valid only if the request matches together with either the response or the error response
            return !(requestMatches && responseMatches) && !(requestMatches && errorResponseMatches)
        }

        /**
         * Parses the text with the pattern, then matches the parsed value against the same
         * pattern; true only when the match succeeds.
         */
        private fun matchesPattern(value: String, pattern: JSONObjectPattern, resolver: Resolver) =
            pattern.parse(value, resolver).let { pattern.matches(it, resolver).isSuccess() }
    }
}
