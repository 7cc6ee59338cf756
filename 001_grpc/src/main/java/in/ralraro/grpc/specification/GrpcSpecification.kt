package `in`.ralraro.grpc.specification

import com.squareup.wire.schema.Location
import com.squareup.wire.schema.internal.parser.EnumElement
import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.ProtoParser
import com.squareup.wire.schema.internal.parser.ServiceElement

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.example.loadExternalisedExamples
import `in`.ralraro.grpc.example.toMessagePatterns
import `in`.ralraro.grpc.feature.GrpcFeature
import `in`.ralraro.grpc.models.EnumType
import `in`.ralraro.grpc.models.Message
import `in`.ralraro.grpc.models.MessageField
import `in`.ralraro.grpc.models.RPC
import `in`.ralraro.grpc.models.Service
import `in`.ralraro.grpc.pattern.MessagePattern
import `in`.ralraro.grpc.pattern.MessagePattern.Companion.getMessageWith
import `in`.ralraro.grpc.pattern.MessagePattern.Companion.resolved
import `in`.ralraro.grpc.scenario.GrpcScenario

import java.io.File

class GrpcSpecification(val messagePatterns: List<MessagePattern>, val services: List<Service>, private val pbFilePath: String) {
    fun toFeature() = GrpcFeature(services.flatMap { GrpcScenario.from(it, pbFilePath) })

    companion object {
        fun from(specFile: File, pbFilePath: String): GrpcSpecification = from(specFile.readText(), pbFilePath, specFile)
        fun from(specContent: String, pbFilePath: String, specFile: File): GrpcSpecification {
            val rootBlock = ProtoParser.parse(Location("", ""), specContent)

            // The package is required because it prefixes every full method name.
            val packageName = rootBlock.packageName ?: throw ContractException("Package not found in the proto spec")

            val messages = rootBlock.types.filterIsInstance(MessageElement::class.java).map { message ->
                val fields = message.fields.map { field ->
                    MessageField(field.name, field.type, field.label?.name)
                }
                Message(message.name, fields)
            }

            val enums = rootBlock.types.filterIsInstance(EnumElement::class.java).map { enum ->
                val elements = enum.constants.filter { it.tag > 0 }.associate { it.name to it.tag }
                EnumType(enum.name, elements)
            }

            fun toService(serviceElement: ServiceElement, messageList: List<MessagePattern>, myPackageName: String) = Service(myPackageName, serviceElement.name, serviceElement.rpcs.map {
                // For package "shop", service "Orders" and rpc "Get", this gives
                // "shop.Orders/Get".
                val fullMethodName = "$myPackageName.${serviceElement.name}/${it.name}"
                // If any pattern carries an example for this exact method, the request and
                // response are looked up with the method name so example-specific patterns are
                // picked.
                val hasExamples = messageList.firstOrNull { pattern -> pattern.example?.fullMethodName == fullMethodName } != null

                if(hasExamples)
                    RPC(it.name, getMessageWith(messageList, it.requestType, serviceElement.name, fullMethodName), getMessageWith(messageList, it.responseType, serviceElement.name, fullMethodName))
                else
                    RPC(it.name, getMessageWith(messageList, it.requestType, serviceElement.name), getMessageWith(messageList, it.responseType, serviceElement.name))
            })

            // Each message gets all messages and enums so field types can refer to them before
            // resolution.
            val unresolvedMessages: List<MessagePattern> = messages.map { MessagePattern.from(it, enums, messages) }
            val resolvedMessages = unresolvedMessages.resolved()

            val initialServices = rootBlock.services.map {
                toService(it, resolvedMessages, packageName)
            }

            // Example patterns need RPCs to match against, so services are first built from the
            // plain resolved messages. They are then rebuilt once these extra patterns exist.
            val messagePatterns = resolvedMessages + toMessagePatterns(loadExternalisedExamples(specFile), initialServices)

            // Services rebuilt with the example-aware patterns replace the initial ones of the same name
            val services = rootBlock.services.map {
                toService(it, messagePatterns, packageName)
            }.let { newServices ->
                val newMethods = newServices.map { it.name }
                initialServices.filterNot { it.name in newMethods } + newServices
            }

            return GrpcSpecification(messagePatterns, services, pbFilePath)
        }
    }
}
