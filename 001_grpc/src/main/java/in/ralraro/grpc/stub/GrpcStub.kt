/*
 * Serves gRPC stubs from .proto contracts. Construction compiles each proto into a descriptor set
 * file and gathers the scenarios of its spec; start loads those sets, registers a dynamic handler
 * per service found, and runs the server on its own thread. Each request is checked for unknown
 * fields, printed as JSON, matched to a scenario by service, rpc and example, validated, then
 * answered with the example response, a generated one, or a gRPC error. The caller and the server
 * thread share the server and running fields: stop clears running, which ends the thread's loop,
 * shuts the server down and deletes the descriptor set files.
 */
package `in`.ralraro.grpc.stub

import com.google.protobuf.DescriptorProtos
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import com.google.rpc.Status
import `in`.ralraro.core.configFileName
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.utilities.ContractSource
import `in`.ralraro.core.utilities.contractFilePathsFrom
import `in`.ralraro.core.utilities.jsonStringToValueMap
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.grpc.models.RPC
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.reflection.getDynamicServiceFrom
import `in`.ralraro.grpc.reflection.getFieldValue
import `in`.ralraro.grpc.reflection.getFileDescriptor
import `in`.ralraro.grpc.reflection.getMessageDescriptor
import `in`.ralraro.grpc.reflection.getMessageFromMap
import `in`.ralraro.grpc.reflection.getServiceDescriptor
import `in`.ralraro.grpc.reflection.loadDescriptorSet
import `in`.ralraro.grpc.scenario.GrpcScenario
import `in`.ralraro.grpc.specification.GrpcSpecification
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.getNativeValue
import `in`.ralraro.grpc.utils.newLine
import `in`.ralraro.grpc.utils.toMap
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerBuilder
import io.grpc.ServerServiceDefinition
import io.grpc.protobuf.ProtoUtils
import java.io.File

class GrpcStub(specPaths: List<String>) {
    // Volatile, since start waits on the server thread to set it.
    @Volatile
    private lateinit var server: Server
    /**
     * Set by startServerThread; start polls isAlive on it to see whether the thread ended before
     * binding, and stop joins it.
     */
    private var serverThread: Thread? = null

    /**
     * The server thread reads this in a loop, so Volatile makes the false written by stop visible
     * there; it is already true after construction.
     */
    @Volatile
    private var running: Boolean = false

    private val descriptorSetPaths: List<String>
    private val scenarios: List<GrpcScenario>

    init {
        // protoc must write each descriptor set before GrpcSpecification.from reads it below, so
        // this loop runs first.
        specPaths.forEach { createTempDescriptorSetFileUsingProtoc(it, descriptorSetFileName(it)) }
        running = true

        this.descriptorSetPaths = specPaths.map { descriptorSetFileName(it) }
        this.scenarios = specPaths.flatMap { specPath ->
            val descriptorSetFilePath = descriptorSetFileName(specPath)
            val ralraro = GrpcSpecification.from(File(specPath), descriptorSetFilePath)
            ralraro.toFeature().scenarios
        }
    }

    fun start() {
        // A missing property makes toInt fail on null and a value like "abc" throws
        // NumberFormatException; both become the same ContractException.
        val port = try {
            System.getProperty("STUB_PORT").toInt()
        } catch (e: Exception) {
            throw ContractException("Please specify a valid STUB_PORT")
        }

        // This check sits outside the try, so its ContractException reaches the caller unwrapped;
        // once an earlier server thread has ended, its finally block has deleted these files and
        // this check fails.
        this.descriptorSetPaths.find { !File(it).exists() }?.also { throw ContractException("The descriptor set with path: $it does not exist") }

        try {
            val serviceDefinitions = this.descriptorSetPaths.flatMap { buildServiceDefinitions(loadDescriptorSet(it), it) }
            startServerThread(port, serviceDefinitions)
            // The server thread binds the port: it ends without assigning `server` when the port
            // cannot be bound.
            while (!::server.isInitialized && serverThread!!.isAlive) Thread.sleep(10)
            if (!::server.isInitialized) throw ContractException("Port $port cannot be bound")
        } catch (e: Exception) {
            throw ContractException("Failed to start the server." + newLine + e.message)
        }
    }

    /**
     * Order matters: the server is shut down, running is cleared so the server thread leaves its
     * loop, and join waits for that thread's cleanup; awaitTermination is guarded because server
     * stays unset when binding failed.
     */
    fun stop() {
        shutdownServer()
        running = false
        serverThread?.interrupt()
        serverThread?.join()
        if (::server.isInitialized) server.awaitTermination()
    }

    private fun startServerThread(port: Int, serviceDefinitions: List<ServerServiceDefinition>) {
        serverThread = Thread { runServer(this, port, serviceDefinitions) }
        serverThread?.start()
    }

    /**
     * runCatching absorbs the UninitializedPropertyAccessException when server was never set, as
     * well as any shutdown error; stop and runServer's finally both call this, so it may run
     * twice.
     */
    private fun shutdownServer() {
        runCatching { server.shutdown().awaitTermination() }
    }

    private fun buildServiceDefinitions(fileDescriptorSet: DescriptorProtos.FileDescriptorSet, descriptorSetPath: String): List<ServerServiceDefinition> {
        return scenarios.mapNotNull { scenario ->
            val fileDescriptor = getFileDescriptor(fileDescriptorSet, descriptorSetPath)
            val serviceDescriptor = getServiceDescriptor(fileDescriptor, scenario.serviceName)
            serviceDescriptor?.let { getDynamicServiceFrom(it) { message, msgBuilder, methodDescriptor ->
                message.validateNoUnknownFields()
                // preservingProtoFieldNames keeps names such as user_id instead of the JSON-style
                // userId, so the keys are the proto field names.
                val jsonBody = JsonFormat.printer().preservingProtoFieldNames().print(message)
                consoleLogWithTag("Received request >> ${scenario.serviceName}/${methodDescriptor.name}")
                consoleLogWithTag("Request: $jsonBody")
                // Shadows the outer scenario: the request body, not the scenario this handler was
                // built from, picks the scenario whose example and patterns are used.
                val scenario = findScenario(scenario.serviceName, methodDescriptor.name, jsonBody)
                validateRequest(jsonBody, scenario)
                buildResponseMessage(msgBuilder, methodDescriptor, scenario, fileDescriptor, jsonBody)
            } }
        }
    }

    /**
     * The example match compares the example request and the body as maps, so key order does not
     * matter; without one, the first scenario with the same service and rpc is used, and first
     * throws NoSuchElementException if there is none.
     */
    private fun findScenario(serviceName: String, rpcName: String, jsonBody: String) = scenarios.find {
        it.serviceName == serviceName && rpcName == it.rpc.name && it.rpc.requestType.example != null && it.rpc.requestType.exampleValue.toMap() == jsonBody.toMap()
    } ?: scenarios.first {
        it.serviceName == serviceName && rpcName == it.rpc.name
    }

    private fun validateRequest(
        jsonBody: String,
        scenario: GrpcScenario
    ) {
        val rpc = scenario.rpc
        val request = rpc.requestPattern.parse(jsonBody, scenario.resolver)
        val result = rpc.requestPattern.matches(request, scenario.resolver)

        if (!result.isSuccess()) {
            throw ContractException("Invalid request: $jsonBody${newLine}Reason: ${result.reportString()}")
        }
    }

    private fun buildResponseMessage(
        msgBuilder: DynamicMessage.Builder,
        methodDescriptor: Descriptors.MethodDescriptor,
        scenario: GrpcScenario,
        fileDescriptor: DescriptorProtos.FileDescriptorProto,
        requestBodyAsString: String
    ): DynamicMessage {
        val rpc = scenario.rpc

        val responseValue = if (matchesExampleRequest(rpc, requestBodyAsString, scenario)) {
            val exampleBody = rpc.responseType.exampleValue
            JSONObjectValue(jsonStringToValueMap(exampleBody))
        } else {
            rpc.responsePattern.generate(scenario.resolver)
        }

        consoleLogWithTag("Response: $responseValue")

        if(isErrorResponse(responseValue)) {
            throwErrorStatus(responseValue)
        }
        return responseValue.toDynamicMessage(msgBuilder, rpc, methodDescriptor, fileDescriptor)
    }

    /**
     * True only for exactly two keys, a numeric errorCode and a string errorMessage: {"errorCode":
     * 5, "errorMessage": "missing"} qualifies, while a third key or errorCode given as "5" does
     * not.
     */
    private fun isErrorResponse(responseValue: JSONObjectValue) =
        if (responseValue.jsonObject.size != 2) {
            false
        } else if (!responseValue.jsonObject.containsKey("errorCode") || !responseValue.jsonObject.containsKey("errorMessage")) {
            false
        } else {
            responseValue.jsonObject["errorCode"] is NumberValue && responseValue.jsonObject["errorMessage"] is StringValue
        }

    private fun buildErrorMetadata(errorStatusProto: Status): Metadata {
        val metadata = Metadata()
        metadata.put(ProtoUtils.keyForProto(Status.getDefaultInstance()), errorStatusProto)
        return metadata
    }

    private fun throwErrorStatus(responseValue: JSONObjectValue) {
        val errorCode = responseValue.jsonObject["errorCode"] as NumberValue
        val errorMessage = responseValue.jsonObject["errorMessage"] as StringValue

        // errorCode 5 gives NOT_FOUND, and a fractional number is truncated by toInt; grpc-java
        // maps a value outside the defined codes to UNKNOWN, so the proto then carries UNKNOWN's
        // value.
        val errorStatus = io.grpc.Status.fromCodeValue(errorCode.number.toInt())
        val errorStatusProto = Status.newBuilder()
            .setCode(errorStatus.code.value())
            .setMessage(errorMessage.string)
            .build()

        throw errorStatus.withDescription(errorMessage.string).asRuntimeException(buildErrorMetadata(errorStatusProto))
    }

    /**
     * Fills the builder from the response's top-level JSON keys, one per field of the output type,
     * looked up by proto field name; a field with no key makes getValue throw
     * NoSuchElementException.
     */
    private fun JSONObjectValue.toDynamicMessage(
        msgBuilder: DynamicMessage.Builder,
        rpc: RPC,
        methodDescriptor: Descriptors.MethodDescriptor,
        fileDescriptor: DescriptorProtos.FileDescriptorProto
    ): DynamicMessage {
        val responseTypeDescriptor = methodDescriptor.outputType
        val fieldValues = responseTypeDescriptor.fields.associateWith { this.jsonObject.getValue(it.name) }
        // messageType throws for non-message fields, so runCatching stores an empty name for them;
        // only the two object branches below read this map.
        val fieldTypeNames = responseTypeDescriptor.fields.associateWith { runCatching { it.messageType.name }.getOrDefault("") }

        var updatedMsgBuilder = msgBuilder
        for ((field, value) in fieldValues) {
            updatedMsgBuilder = when {
                // A list of objects becomes a list of messages of the field's type, found by name
                // in the file descriptor; [{"id":1},{"id":2}] gives two messages set as the
                // repeated field.
                rpc.isResponseListWithObjectPattern(field.name) -> {
                    val list = getNativeValue(value) as List<Map<String, Any>>
                    val typeName = fieldTypeNames.getValue(field)
                    val descriptor = getMessageDescriptor(fileDescriptor, typeName)

                    val innermostMessages = list.map { item -> getMessageFromMap(item, descriptor) }
                    updatedMsgBuilder.setField(field, innermostMessages)
                }
                rpc.isResponseObjectPattern(field.name) -> {
                    val map = getNativeValue(value) as Map<String, Any>
                    val typeName = fieldTypeNames.getValue(field)
                    updatedMsgBuilder.setField(field, getMessageFromMap(map, getMessageDescriptor(fileDescriptor, typeName)))
                }
                else -> {
                    val nativeValue = getNativeValue(value)
                    updatedMsgBuilder.setField(field, getFieldValue(field, nativeValue))
                }
            }
        }
        return updatedMsgBuilder.build()
    }

    /**
     * Returns false when the request type has no example; otherwise the request, parsed with the
     * request pattern, must match the pattern that exactMatchElseType builds from the example.
     */
    private fun matchesExampleRequest(rpc: RPC, requestBodyAsString: String, scenario: GrpcScenario): Boolean {
        if (rpc.requestType.example == null) return false

        val matchPattern = JSONObjectValue(jsonStringToValueMap(rpc.requestType.exampleValue)).exactMatchElseType()
        val requestParsed = rpc.requestPattern.parse(requestBodyAsString, scenario.resolver)
        val result = matchPattern.matches(requestParsed, scenario.resolver)

        return result.isSuccess()
    }

    companion object {
        @JvmStatic
        fun createGrpcStub(port: Int): GrpcStub {
            System.setProperty("STUB_PORT", port.toString())
            val ralraroConfigFileName = configFileName
            val ralraroConfigDir = File(ralraroConfigFileName).parentFile
            // The data directory is ".ralraro" beside the config file.
            val dataDirPath = ralraroConfigDir.resolve(".ralraro").canonicalPath

            return contractFilePathsFrom(
                ralraroConfigFileName, dataDirPath, filterByPredicate = ::filterProtoPaths
            ).map { it.path }.let { GrpcStub(it) }
        }

        private fun filterProtoPaths(contractSource: ContractSource): List<String> {
            return contractSource.stubContracts.filter { it.endsWith(".proto") }
        }

        private fun runServer(instance: GrpcStub, port: Int, serviceDefinitions: List<ServerServiceDefinition>) {
            try {
                val server = ServerBuilder.forPort(port)
                    .addServices(serviceDefinitions)
                    .permitKeepAliveWithoutCalls(true)
                    .build()
                    .start()

                // start's polling loop waits for this assignment; a port that cannot be bound
                // makes start() above throw first, leaving server unset.
                instance.server = server
                consoleLogWithTag("Server started, listening on $port")

                // Only running ends this loop; interrupting the thread does not, since nothing in
                // the body checks the interrupt flag.
                while (instance.running) {
                    // Keep this thread alive until the stub is stopped
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                consoleLogWithTag("Shutting down server...")
                // Runs whether the loop ended or building the server threw, so the descriptor set
                // files are deleted in both cases and a later start on this instance fails its
                // existence check.
                instance.descriptorSetPaths.forEach { File(it).delete() }
                instance.shutdownServer()
                consoleLogWithTag("Server shut down")
            }
        }
    }

    /**
     * Drops the directory and the last extension: "protos/orders.proto" gives "orders.pb", a path
     * relative to the working directory.
     */
    private fun descriptorSetFileName(specPath: String) = "${File(specPath).nameWithoutExtension}.pb"
    /**
     * A nonzero unknownFields size means the request carried field numbers absent from the
     * descriptor; such requests are rejected before JSON conversion.
     */
    private fun DynamicMessage.validateNoUnknownFields() {
        if (unknownFields.serializedSize != 0) {
            throw ContractException("The request contains fields that do not conform to the protobuf schema.\nIt is possible that the sequence or the type of the fields have changed.")
        }
    }
}
