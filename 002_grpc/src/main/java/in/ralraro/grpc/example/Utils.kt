/*
 * Loads JSON example files stored beside a spec and turns each one into message patterns.
 * loadExternalisedExamples parses the files, and toMessagePatterns then matches each example's
 * full method name to an rpc among the given services, copying that rpc's request and response
 * types with the example attached.
 */
package `in`.ralraro.grpc.example

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.models.Service
import `in`.ralraro.grpc.pattern.ExampleType
import `in`.ralraro.grpc.pattern.MessagePattern
import `in`.ralraro.grpc.pattern.MessagePatternExample
import java.io.File

fun loadExternalisedExamples(specFile: File): List<ExternalisedExample> {
    // Throws if the spec file has no parent, such as a bare relative name.
    val parentFile = specFile.parentFile!!

    // Examples are read recursively from ralraro/<spec name>_data beside the spec. A missing
    // directory gives an empty list, since only existing .json files pass the filter.
    val externalisedExampleFiles = parentFile.resolve("ralraro/${specFile.nameWithoutExtension}_data")
        .walk()
        .filter { it.isFile && it.extension == "json" }
        .toList()

    return externalisedExampleFiles.map { ExternalisedExample.from(it.readText(), it.name) }
}
fun List<ExternalisedExample>.toMessagePatterns(services: List<Service>): List<MessagePattern> {
    return this.fold(mutableListOf()) { acc, externalisedExample ->
        val rpcs = services.map { service ->
            service.rpcWithFullMethodName(externalisedExample.fullMethodName)
        }
        // Every service is asked. The first non-null rpc wins, and an example matching none of
        // them fails the whole conversion.
        val rpc = rpcs.firstOrNull { it != null }
            ?: throw ContractException("Invalid request example: ${externalisedExample.request}")

        val requestMessagePattern = rpc.requestType.copy(
            example = MessagePatternExample(
                externalisedExample.fullMethodName,
                externalisedExample.request,
                ExampleType.REQUEST_EXAMPLE,
                externalisedExample.exampleName
            )
        )
        val responseMessagePattern = rpc.responseType.copy(
            example = MessagePatternExample(
                externalisedExample.fullMethodName,
                externalisedExample.response,
                ExampleType.RESPONSE_EXAMPLE,
                externalisedExample.exampleName
            )
        )
        // Each example yields two patterns, request then response, in input order, so three
        // examples give six patterns.
        acc.addAll(listOf(requestMessagePattern, responseMessagePattern))
        acc
    }
}
