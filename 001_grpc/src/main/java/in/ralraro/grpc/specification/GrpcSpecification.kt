/*
 * Parses proto source with Wire's ProtoParser into message and enum models, turns the messages
 * into resolved message patterns, and builds services from the root block's service declarations.
 * Services are built twice: the first pass uses only the proto-derived patterns and is needed to
 * turn externalised examples into more patterns, and the second pass uses the enlarged list so
 * that each example can get an RPC of its own. Field options under (validate.rules) become
 * validations on each message field. The finished specification turns each service into scenarios
 * tied to the given pb file path.
 */
package `in`.ralraro.grpc.specification

import com.squareup.wire.schema.Location
import com.squareup.wire.schema.internal.parser.EnumElement
import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.OptionElement
import com.squareup.wire.schema.internal.parser.ProtoParser
import com.squareup.wire.schema.internal.parser.ServiceElement

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.grpc.example.ExternalisedExample
import `in`.ralraro.grpc.example.ExternalisedExample.Companion.toMessagePatterns
import `in`.ralraro.grpc.feature.GrpcFeature
import `in`.ralraro.grpc.models.EnumType
import `in`.ralraro.grpc.models.FieldValidation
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
    /**
     * Each service yields a list of scenarios from GrpcScenario.from, and the lists are flattened
     * into one feature.
     */
    fun toFeature() = GrpcFeature(services.flatMap { GrpcScenario.from(it, pbFilePath) })

    companion object {
        // The whole file is read as text, and the File itself is passed on because externalised
        // examples are loaded with it.
        fun from(specFile: File, pbFilePath: String): GrpcSpecification = from(specFile.readText(), pbFilePath, specFile)
        fun from(specContent: String, pbFilePath: String, specFile: File): GrpcSpecification {
            val rootBlock = ProtoParser.parse(Location("", ""), specContent)

            // A proto without a package statement is rejected, since the package name prefixes
            // every full method name built below.
            val packageName = rootBlock.packageName ?: throw ContractException("Package not found in the proto spec")

            // Only the root block's types are taken here, so messages nested inside other messages
            // are not visited.
            val messages = rootBlock.types.filterIsInstance(MessageElement::class.java).map { message ->
                val fields = message.fields.map { field ->
                    MessageField(field.name, field.type, field.label?.name, validationsFrom(field.options))
                }
                Message(message.name, fields)
            }

            val enums = rootBlock.types.filterIsInstance(EnumElement::class.java).map { enum ->
                val elements = enum.constants.filter { it.tag > 0 }.associate { it.name to it.tag }
                EnumType(enum.name, elements)
            }

            // This is a local function so that the same construction can run once with the
            // resolved patterns and again with the example-aware ones.
            fun toService(serviceElement: ServiceElement, messageList: List<MessagePattern>, myPackageName: String) = Service(myPackageName, serviceElement.name, serviceElement.rpcs.flatMap {
                val fullMethodName = "$myPackageName.${serviceElement.name}/${it.name}"
                // Each example of this exact method gives it an RPC of its own, whose request and
                // response are looked up with the example's name so example-specific patterns are
                // picked.
                val exampleNames = messageList.filter { pattern -> pattern.example?.fullMethodName == fullMethodName }.map { pattern -> pattern.exampleName }.distinct()

                // If no pattern carries an example for this method, a single RPC is built from the
                // patterns looked up without an example name.
                if(exampleNames.isNotEmpty())
                    exampleNames.map { exampleName -> RPC(it.name, messageList.getMessageWith(it.requestType, serviceElement.name, exampleName), messageList.getMessageWith(it.responseType, serviceElement.name, exampleName)) }
                else
                    listOf(RPC(it.name, messageList.getMessageWith(it.requestType, serviceElement.name), messageList.getMessageWith(it.responseType, serviceElement.name)))
            })

            // Every pattern is built with the full lists of enums and messages, so a field whose
            // type names another message or enum can be looked up.
            val unresolvedMessages: List<MessagePattern> = messages.map { MessagePattern.from(it, enums, messages) }
            val resolvedMessages = unresolvedMessages.resolved()

            val initialServices = rootBlock.services.map {
                toService(it, resolvedMessages, packageName)
            }

            // The example patterns are converted against initialServices, so the first pass must
            // finish before this line runs.
            val messagePatterns = resolvedMessages + ExternalisedExample.loadExternalisedExamples(specFile).toMessagePatterns(initialServices)

            // Services rebuilt with the example-aware patterns replace the initial ones of the same name
            val services = rootBlock.services.map {
                toService(it, messagePatterns, packageName)
            }.let { newServices ->
                val newServiceNames = newServices.map { it.name }
                initialServices.filterNot { it.name in newServiceNames } + newServices
            }

            return GrpcSpecification(messagePatterns, services, pbFilePath)
        }
    }
}

/**
 * The (validate.rules) options of a field: [(validate.rules).string = {min_len: 1, max_len: 10}]
 * gives ("string", "min_len" to "1") and ("string", "max_len" to "10"), and
 * [(validate.rules).message.required = true] gives ("message", "required" to "true").
 */
private fun validationsFrom(options: List<OptionElement>): List<FieldValidation> =
    options.filter { it.name == "validate.rules" }.flatMap { option ->
        val typeRules = option.value as OptionElement
        // The rules value is a map when the option uses a braced block, and a single OptionElement
        // when it uses a dotted path such as message.required.
        when (val rules = typeRules.value) {
            is Map<*, *> -> rules.map { (rule, value) -> FieldValidation(typeRules.name, rule.toString() to optionValue(value)) }
            is OptionElement -> listOf(FieldValidation(typeRules.name, rules.name to optionValue(rules.value)))
            else -> emptyList()
        }
    }

/**
 * OptionPrimitive is unwrapped to its raw value, and any other value, such as a nested map, is
 * passed through unchanged.
 */
private fun optionValue(value: Any?): Any? = (value as? OptionElement.OptionPrimitive)?.value ?: value
