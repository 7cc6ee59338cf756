/*
 * Sends one unary gRPC call whose message types come from a compiled descriptor set, turning JSON
 * into protobuf on the way out and protobuf back into JSON on the way in. The call moves raw
 * bytes, so the looked-up request and response descriptors give the messages their shape. Failures
 * during the call come back as a JSON object with errorCode and errorMessage instead of an
 * exception, and the channel is shut down once sendRequest finishes.
 */
package `in`.ralraro.grpc.client

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import com.google.rpc.Status
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.reflection.buildUnaryMethodDescriptor
import `in`.ralraro.grpc.reflection.getDynamicMessageFrom
import `in`.ralraro.grpc.reflection.getFileDescriptor
import `in`.ralraro.grpc.reflection.getInvalidArgumentStatusRuntimeException
import `in`.ralraro.grpc.reflection.getMessageDescriptor
import `in`.ralraro.grpc.reflection.loadDescriptorSet
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.newLine
import io.grpc.CallOptions
import io.grpc.Deadline
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.StatusRuntimeException
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ClientCalls
import java.util.concurrent.TimeUnit

class GrpcClient private constructor(private val host: String, private val port: Int) {
    /**
     * Plaintext transport: the channel opens without TLS. It is built when first used, so a lookup
     * that fails before the request leaves no channel open.
     */
    private val channel: ManagedChannel by lazy {
        ManagedChannelBuilder.forAddress(host, port)
            .usePlaintext()
            .build()
    }

    /**
     * The deadline is fixed when the client is built: a client built at time T fails any call
     * still pending at T plus 3000 ms, however late sendRequest runs.
     */
    private val callOptions: CallOptions = CallOptions.DEFAULT
        .withDeadline(Deadline.after(3000, TimeUnit.MILLISECONDS))

    fun sendRequest(
        pbFilePath: String,
        requestTypeName: String,
        responseTypeName: String,
        fullMethodName: String,
        jsonRequest: String
    ): String {
        // These lookups sit outside the try, so a bad path or type name throws to the caller
        // instead of becoming error JSON.
        val descriptorSet = loadDescriptorSet(pbFilePath)
        val fileDescriptor: DescriptorProtos.FileDescriptorProto = getFileDescriptor(descriptorSet, pbFilePath)
        val requestMessageDescriptor: Descriptors.Descriptor = getMessageDescriptor(fileDescriptor, requestTypeName)
        val responseMessageDescriptor: Descriptors.Descriptor = getMessageDescriptor(fileDescriptor, responseTypeName)

        try {
            val requestMessage = getDynamicMessageFrom(requestMessageDescriptor, jsonRequest)

            // Proto field names are kept, so a field declared order_id prints as order_id, not
            // orderId.
            val printer: JsonFormat.Printer = JsonFormat.printer().preservingProtoFieldNames()
            consoleLogWithTag("Sending request to $host:$port:$newLine${printer.print(requestMessage)}")

            val result: ByteArray = ClientCalls.blockingUnaryCall(channel, buildUnaryMethodDescriptor(fullMethodName), callOptions, requestMessage.toByteArray())
            val response: DynamicMessage = DynamicMessage.parseFrom(responseMessageDescriptor, result)
            validateNoUnknownFields(response)
            val responseJson = printer.print(response)
            consoleLogWithTag("Received response:${newLine}${responseJson}$newLine")
            return responseJson
        } catch (e: StatusRuntimeException) {
            return buildErrorResponse(e)
        } catch (e: Exception) {
            // Other failures, such as bad request JSON or the unknown-field check below, are
            // wrapped with their message and formatted the same way.
            return buildErrorResponse(getInvalidArgumentStatusRuntimeException("Failure response.$newLine" + "Reason: " + e.message))
        } finally {
            channel.shutdownNow()
        }
    }

    private fun buildErrorResponse(e: StatusRuntimeException): String {
        val metadata = e.trailers
        // errorMessage prefers a google.rpc.Status from the trailers, then the exception's
        // message, then an empty string; a status of NOT_FOUND gives errorCode 5.
        val status = metadata?.get(ProtoUtils.keyForProto(Status.getDefaultInstance()))
        val errorCode = e.status.code.value()
        val errorMessage = status?.message ?: e.message ?: ""
        val errorResponse = jacksonObjectMapper().writeValueAsString(mapOf("errorCode" to errorCode, "errorMessage" to errorMessage))
        consoleLogWithTag("Received response:$newLine${errorResponse}${newLine}")
        return errorResponse
    }

    private fun validateNoUnknownFields(message: DynamicMessage) {
        // Parsing keeps bytes for field numbers the descriptor lacks as unknown fields, so any
        // such field makes the size nonzero.
        if (message.unknownFields.serializedSize != 0) {
            throw ContractException("The response contains fields that do not conform to the protobuf schema.\nIt is possible that the sequence or the type of the fields have changed.")
        }
    }

    companion object {
        fun with(host: String, port: Int): GrpcClient {
            return GrpcClient(host, port)
        }
    }
}
