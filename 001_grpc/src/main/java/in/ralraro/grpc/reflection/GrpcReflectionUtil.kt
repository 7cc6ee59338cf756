/*
 * Turns a proto spec into a descriptor set by running protoc, reads that set back, and looks up
 * the spec's own file, message types and services in it. The calls run in order:
 * createTempDescriptorSetFileUsingProtoc writes the .pb file, loadDescriptorSet parses it, and
 * getFileDescriptor picks the spec's entry before any descriptor lookup. getDynamicServiceFrom
 * turns a service into a gRPC server definition whose unary methods marshal DynamicMessage and
 * pass each request to a caller-supplied handler through handleUnaryCall. Messages are built
 * either from JSON with JsonFormat or from nested maps, through the mutual recursion of
 * getMessageFromMap and getFieldValue.
 */
package `in`.ralraro.grpc.reflection

import com.github.os72.protocjar.Protoc
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.utils.consoleErrPrintlnWithTag
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.getImportPaths
import `in`.ralraro.grpc.utils.newLine
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.protobuf.ProtoUtils
import io.grpc.protobuf.services.BinaryLogProvider
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import java.io.File
import java.io.FileInputStream

/**
 * The use block closes the stream even when parsing throws.
 */
fun loadDescriptorSet(filePath: String): FileDescriptorSet {
    return FileInputStream(filePath).use { inputStream ->
        FileDescriptorSet.parseFrom(inputStream)
    }
}


fun createTempDescriptorSetFileUsingProtoc(specPath: String, pbFilePath: String) {
    try {
        val messageDefFile = File(specPath)
        // --include_imports puts every imported file into the set, so it can be read on its own;
        // imports resolve against the spec's own directory, then each folder of IMPORT_PATHS.
        val exitCode = Protoc.runProtoc(
            arrayOf(
                "-v3.21.8",
                "--include_std_types",
                "--include_imports",
                "--proto_path=${messageDefFile.absoluteFile.parentFile.absolutePath}",
                *getImportPaths().map { "--proto_path=${File(it).absolutePath}" }.toTypedArray(),
                "--descriptor_set_out=$pbFilePath",
                messageDefFile.absolutePath
            )
        )

        // protoc reports failure only through its exit code, so a nonzero code is turned into a
        // ContractException here.
        if (exitCode != 0) throw ContractException("Failed while generating the descriptor set")
        consoleLogWithTag("Successfully generated the descriptor set")
    } catch (e: Exception) {
        // Any failure, including the nonzero exit above, ends up as this same ContractException
        // message, without the underlying cause.
        throw ContractException("Failed while generating the descriptor set")
    }

}

/**
 * Both marshallers pass raw byte arrays through unchanged, so a call built on this descriptor does
 * no protobuf parsing of its own.
 */
fun buildUnaryMethodDescriptor(fullMethodName: String?): MethodDescriptor<ByteArray, ByteArray> {
    return MethodDescriptor.newBuilder(
        BinaryLogProvider.BYTEARRAY_MARSHALLER,
        BinaryLogProvider.BYTEARRAY_MARSHALLER
    )
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(fullMethodName)
        .build()
}

/**
 * The spec's own file in the set, named like the descriptor set: order.pb holds order.proto, last
 * after its imports.
 */
fun getFileDescriptor(descriptorSet: FileDescriptorSet, pbFilePath: String): FileDescriptorProto =
    descriptorSet.fileList.last { File(it.name).nameWithoutExtension == File(pbFilePath).nameWithoutExtension }

// The spec's imports, such as validate/validate.proto, are left unresolved, since only its own
// types are looked up.
fun getMessageDescriptor(
    fileDescriptorProto: FileDescriptorProto,
    messageType: String,
): Descriptors.Descriptor {
    // With no dependencies given and unknown dependencies allowed, the build succeeds without the
    // import files. findMessageTypeByName then matches only a top-level type, by its simple name
    // without the package.
    val messageDescriptor = FileDescriptor.buildFrom(fileDescriptorProto, emptyArray(), true)
        .findMessageTypeByName(messageType)
    if (messageDescriptor != null) return messageDescriptor

    throw IllegalArgumentException("Message type $messageType not found in descriptor set.")
}

fun getServiceDescriptor(fileDescriptorProto: FileDescriptorProto, serviceName: String): Descriptors.ServiceDescriptor? {
    // The file is built the same way as for message lookups.
    val serviceDescriptor = FileDescriptor.buildFrom(fileDescriptorProto, emptyArray(), true)
        .findServiceByName(serviceName)
    // Unlike a missing message type, which throws, a missing service is logged and returned as
    // null.
    if (serviceDescriptor != null) return serviceDescriptor
    consoleErrPrintlnWithTag("Service $serviceName not found in descriptor set.")
    return null
}

fun getDynamicServiceFrom(
    serviceDescriptor: Descriptors.ServiceDescriptor,
    handleRequest: (
        request: DynamicMessage,
        responseBuilder: DynamicMessage.Builder,
        methodDescriptor: Descriptors.MethodDescriptor
    ) -> DynamicMessage,
): ServerServiceDefinition {
    val serviceBuilder = ServerServiceDefinition.builder(serviceDescriptor.fullName)
    for (methodDescriptor in serviceDescriptor.methods) {
        // This yields "package.Service/Method", the path that gRPC clients call.
        val fullMethodName = MethodDescriptor.generateFullMethodName(serviceDescriptor.fullName, methodDescriptor.name)
        // Each marshaller parses from the default instance of its own input or output type, so
        // requests and responses arrive as DynamicMessages of the right descriptor.
        serviceBuilder.addMethod(
            MethodDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(fullMethodName)
                .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(methodDescriptor.inputType)))
                .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(methodDescriptor.outputType)))
                .build(),
            ServerCalls.asyncUnaryCall<DynamicMessage, DynamicMessage> { request, responseObserver ->
                handleUnaryCall(methodDescriptor, handleRequest, request, responseObserver)
            }
        )
    }
    return serviceBuilder.build()
}

fun getDynamicMessageFrom(descriptor: Descriptors.Descriptor, jsonContent: String): DynamicMessage {
    val messageBuilder = DynamicMessage.newBuilder(descriptor)
    // The default parser throws InvalidProtocolBufferException on JSON keys that match no field.
    JsonFormat.parser().merge(jsonContent, messageBuilder)
    return messageBuilder.build()
}

fun getMessageFromMap(map: Map<String, Any>, descriptor: Descriptors.Descriptor): DynamicMessage {
    val messageBuilder = DynamicMessage.newBuilder(descriptor)

    map.forEach { (name, value) ->
        val fieldDescriptor = descriptor.findFieldByName(name)!!
        val fieldValue = getFieldValue(fieldDescriptor, value)

        // For a repeated field, fieldValue is the List built by getFieldValue.
        messageBuilder.setField(fieldDescriptor, fieldValue)
    }

    return messageBuilder.build()
}

/**
 * For example, a repeated message field given [{"id": 1}] maps each element to a DynamicMessage of
 * that field's message type.
 */
fun getFieldValue(field: FieldDescriptor, value: Any): Any {
    return when {
        // A repeated field's list is read item by item, and a message's map becomes its message.
        field.isRepeated && value is List<*> -> value.map { getFieldValue(field, it!!) }
        // This is reached for each element of a repeated field as well, since the list branch
        // recurses with the same field.
        field.javaType == FieldDescriptor.JavaType.MESSAGE -> getMessageFromMap(value as Map<String, Any>, field.messageType)
        // The string is matched against enum value names and yields that value's descriptor.
        isEnumType(field) -> field.enumType.findValueByName(value as String)
        // A whole number, such as 4 in an example, reads as an Int.
        value is Number && field.javaType == FieldDescriptor.JavaType.DOUBLE -> value.toDouble()
        else -> value
    }
}

fun isEnumType(field: FieldDescriptor): Boolean {
    return try {
        // getEnumType throws for a field whose type is not an enum, so the catch turns that into
        // false.
        field.enumType != null
    } catch (e: Exception) {
        false
    }
}

// Builds the response via the handler and completes the call, or reports an error when no response was produced
private fun handleUnaryCall(
    descriptor: Descriptors.MethodDescriptor,
    handleRequest: (request: DynamicMessage, responseBuilder: DynamicMessage.Builder, methodDescriptor: Descriptors.MethodDescriptor) -> DynamicMessage?,
    message: DynamicMessage,
    observer: StreamObserver<DynamicMessage>

) {
    // The handler fills this builder, typed to the method's output message.
    val responseBuilder = DynamicMessage.newBuilder(descriptor.outputType)
    // A status the handler throws, such as an example's error response, reaches the client as it
    // is, and a broken contract as INVALID_ARGUMENT.
    val response = try {
        handleRequest(message, responseBuilder, descriptor)
    } catch (e: StatusRuntimeException) {
        // Returning here skips the success path and the served-request log below.
        return observer.onError(e)
    } catch (e: ContractException) {
        return observer.onError(getInvalidArgumentStatusRuntimeException(e.message.orEmpty()))
    }
    if (response != null) {
        observer.onNext(response)
        observer.onCompleted()
    } else {
        // A plain exception reaches the client with gRPC's UNKNOWN status.
        observer.onError(Exception("Invalid request"))
    }

    // Only calls that reach this point are logged, whether they succeeded or got a null response.
    consoleLogWithTag("<< Served Request" + newLine)

}

/**
 * The description carries the contract message, which may be empty.
 */
fun getInvalidArgumentStatusRuntimeException(message: String): StatusRuntimeException =
    Status.INVALID_ARGUMENT.withDescription(message).asRuntimeException()
