package `in`.ralraro.grpc.example

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.models.Service
import `in`.ralraro.grpc.pattern.MessagePattern
import `in`.ralraro.grpc.pattern.MessagePatternExample
import java.io.File

fun loadExternalisedExamples(specFile: File): List<ExternalisedExample> {
    return specFile.parentFile.resolve("ralraro/${specFile.nameWithoutExtension}_data").listFiles()?.filter {
        it.isFile && it.extension == "json"
    }?.map {
        ExternalisedExample.from(it.readText())
    }.orEmpty()
}

/**
 * Each example adds two patterns, request then response. The first service that has the example's
 * method gives its RPC, and a method that no service has throws.
 */
fun List<ExternalisedExample>.toMessagePatterns(services: List<Service>): List<MessagePattern> {
    return this.map { example ->
        services.firstNotNullOfOrNull { it.rpcWithFullMethodName(example.fullMethodName) }?.let { rpc ->
            arrayOf(
                rpc.requestType.copy(example = MessagePatternExample(example.fullMethodName, example.request)),
                rpc.responseType.copy(example = MessagePatternExample(example.fullMethodName, example.response)),
            )
        } ?: throw ContractException("Invalid request example: ${example.request}")
    }.flatMap { it.toList() }
}
