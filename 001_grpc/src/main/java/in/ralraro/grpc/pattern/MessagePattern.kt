/*
 * Builds contract patterns from parsed proto messages. from turns each field of a Message into a
 * scalar, enum, list or deferred pattern keyed by field name, and resolved then swaps the deferred
 * references for the referenced message's object pattern. Validation rules on a field become
 * bounds, lengths, regex, email or constant settings on its pattern. Callers must run resolved
 * over the full list of built patterns after from, since a field pointing at another message holds
 * only a deferred pattern until then. getMessageWith looks a built pattern up by name and example
 * name.
 */
package `in`.ralraro.grpc.pattern

import `in`.ralraro.core.pattern.BooleanPattern
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.pattern.DeferredPattern
import `in`.ralraro.core.pattern.EmailPattern
import `in`.ralraro.core.pattern.EnumPattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.ListPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.grpc.validation.ProtoType
import `in`.ralraro.grpc.validation.ValidationRule
import `in`.ralraro.grpc.models.EnumType
import `in`.ralraro.grpc.models.FieldValidation
import `in`.ralraro.grpc.models.Message
import `in`.ralraro.grpc.utils.toOptional
import java.math.BigDecimal

data class MessagePattern(val name: String, val pattern: JSONObjectPattern, val example: MessagePatternExample? = null) {
    /**
     * Both accessors dereference example with !!, so they throw on a pattern made by from, which
     * leaves example null.
     */
    val exampleValue get() = example!!.exampleValue
    val exampleName get() = example!!.exampleName

    companion object {
        fun from(message: Message, enums: List<EnumType>, messages: List<Message>): MessagePattern {
            // Each field yields one key-to-pattern pair; if two fields end up with the same key,
            // toMap keeps the later one.
            val fieldsToPatterns = message.fields.map { field ->
                val pattern = when (val type = field.type) {
                    ProtoType.STRING.value -> {
                        stringPattern(field.validations)
                    }
                    ProtoType.INT32.value -> {
                        numberPattern(field.validations, ProtoType.INT32.value)
                    }
                    ProtoType.DOUBLE.value -> {
                        numberPattern(field.validations, ProtoType.DOUBLE.value)
                    }
                    ProtoType.BOOL.value -> {
                        booleanPattern(field.validations)
                    }
                    in enums.map{it.name} -> {
                        enumPattern(enums, type)
                    }
                    in messages.map{it.name} -> {
                        deferredPattern(messages, type)
                    }
                    else -> throw ContractException("Invalid type : $type")
                }

                val key = when (field.isRequiredField()) {
                    true -> field.name
                    false -> field.name.toOptional()
                }

                // Only the exact label REPEATED makes a list, and the element pattern is wrapped,
                // so a repeated message field becomes a list of deferred patterns that resolved
                // replaces later.
                val fieldPattern = when (field.label == "REPEATED") {
                    true -> ListPattern(pattern)
                    false -> pattern
                }

                key to fieldPattern
            }

            return MessagePattern(message.name, JSONObjectPattern(fieldsToPatterns.toMap()))
        }

        /**
         * Replaces each top-level deferred field, and each list whose element is deferred, with
         * the named message's object pattern taken from this same list; all other values pass
         * through unchanged.
         */
        fun List<MessagePattern>.resolved(): List<MessagePattern> {
            return this.map {
                val resolvedPattern = JSONObjectPattern(
                    it.pattern.pattern.mapValues { entry ->
                        val value = entry.value
                        when {
                            value is DeferredPattern -> resolveByName(this, value.typeName)
                            value is ListPattern && value.pattern is DeferredPattern ->
                                ListPattern(resolveByName(this, value.pattern.typeName))
                            else -> value
                        }
                    }
                )
                it.copy(pattern = resolvedPattern)
            }
        }

        /**
         * Looks the message up by name and throws NoSuchElementException if none matches. It tags
         * the copy with the name as typeAlias, then resolves that message's own deferred fields
         * the same way, so references are expanded through every level of nesting.
         */
        private fun resolveByName(list: List<MessagePattern>, typeName: String): JSONObjectPattern {
            val message = list.first { it.name == typeName }
            val pattern = message.pattern.copy(typeAlias = typeName)
            return pattern.copy(pattern =
                pattern.pattern.mapValues { entry ->
                    val value = entry.value
                    when {
                        value is DeferredPattern -> resolveByName(list, value.typeName)
                        value is ListPattern && value.pattern is DeferredPattern ->
                            ListPattern(resolveByName(list, value.pattern.typeName))
                        else -> value
                    }
                }
            )
        }

        /**
         * Matches on both name and example name, so with exampleName null only patterns whose
         * example or example name is null match. When nothing matches, the ContractException names
         * the service that referred to the type.
         */
        fun List<MessagePattern>.getMessageWith(
            name: String,
            serviceName: String,
            exampleName: String? = null
        ): MessagePattern =
            this.find { it.name == name && it.example?.exampleName == exampleName }
                ?: throw ContractException("Message type $name referred by the service $serviceName is missing in the spec.")


        private fun stringPattern(validations: List<FieldValidation>): Pattern {
            // A field with no validations at all gets a bare string pattern.
            return when (validations.isEmpty()) {
                true -> {
                    StringPattern(ProtoType.STRING.value)
                }

                false -> {
                    // Only validations named for the string type count. Each one's value is a
                    // rule-name-to-setting pair, and a repeated rule keeps its last setting. For
                    // example, a MIN_LEN setting of 2 and a MAX_LEN of 8 give a StringPattern with
                    // minLength 2 and maxLength 8.
                    val fieldValidations = validations.filter { it.name == ProtoType.STRING.value }.associate { it.value }

                    StringPattern(
                        ProtoType.STRING.value,
                        maxLength = intValue(fieldValidations, ValidationRule.MAX_LEN.value),
                        minLength = intValue(fieldValidations, ValidationRule.MIN_LEN.value),
                        regex = stringValue(fieldValidations, ValidationRule.PATTERN.value)
                    ).let {
                        // A setting whose text reads true in any letter case wraps the pattern in
                        // EmailPattern; any other value, or none, leaves the plain string pattern.
                        when (fieldValidations[ValidationRule.EMAIL.value]?.toString()?.toBoolean()) {
                            true -> EmailPattern(it)
                            else -> it
                        }
                    }
                }
            }
        }

        private fun numberPattern(
            validations: List<FieldValidation>,
            validationType: String
        ): NumberPattern =
            when (validations.isEmpty()) {
                true -> {
                    NumberPattern(
                        validationType,
                        isDoubleFormat = validationType == ProtoType.DOUBLE.value
                    )
                }

                false -> {
                    // Only validations filed under the same type value passed in feed the bounds.
                    val validationMap = validations.filter { it.name == validationType }.associate { it.value }

                    var pattern = NumberPattern(
                        validationType,
                        isDoubleFormat = validationType == ProtoType.DOUBLE.value
                    )
                    // The double flag decides whether an exclusive bound steps by one or to the
                    // adjacent double. With no bound set, minimum and maximum keep the
                    // NumberPattern defaults.
                    lowerBound(validationMap, pattern.isDoubleFormat)?.let { pattern = pattern.copy(minimum = it) }
                    upperBound(validationMap, pattern.isDoubleFormat)?.let { pattern = pattern.copy(maximum = it) }
                    pattern
                }
            }

        private fun booleanPattern(validations: List<FieldValidation>) =
            when (validations.isEmpty()) {
                true ->  BooleanPattern()
                false -> {
                    val validationMap = validations.filter { it.name == ProtoType.BOOL.value }.associate { it.value }
                    // The CONST setting is passed on as text when present and as null when absent.
                    BooleanPattern(validationMap[ValidationRule.CONST.value]?.toString())
                }
            }

        private fun lowerBound(map: Map<String, Any?>, isDouble: Boolean) : BigDecimal? {
            val gte = decimalValue(map, ValidationRule.GTE.value)
            val gt = decimalValue(map, ValidationRule.GT.value)
            // An exclusive gt bound becomes inclusive at the next value up, so gt = 5 gives minimum
            // 6, and a double's gt = 0.5 the next double above 0.5. When gte and gt are both set,
            // gte wins.
            return gte ?: gt?.let { if (isDouble) BigDecimal.valueOf(Math.nextUp(it.toDouble())) else it + BigDecimal.ONE }
        }

        private fun upperBound(map: Map<String, Any?>, isDouble: Boolean) : BigDecimal? {
            val lte = decimalValue(map, ValidationRule.LTE.value)
            val lt = decimalValue(map, ValidationRule.LT.value)
            // An exclusive lt bound becomes inclusive at the next value down, so lt = 10 gives
            // maximum 9, and a double's lt = 2.5 the next double below 2.5. When lte and lt are
            // both set, lte wins.
            return lte ?: lt?.let { if (isDouble) BigDecimal.valueOf(Math.nextDown(it.toDouble())) else it - BigDecimal.ONE }
        }

        /**
         * toInt throws NumberFormatException for text that is not a whole number, such as 5.0.
         */
        private fun intValue(
            map: Map<String, Any?>,
            key: String
        ) = map[key]?.toString()?.toInt()

        /**
         * BigDecimal parsing throws NumberFormatException on non-numeric text; a missing key gives
         * null.
         */
        private fun decimalValue(
            map: Map<String, Any?>,
            key: String
        ) = map[key]?.toString()?.let { BigDecimal(it) }

        private fun stringValue(
            map: Map<String, Any?>,
            key: String
        ) = map[key]?.toString()

        private fun enumPattern(
            list: List<EnumType>,
            type: String
        ): EnumPattern {
            // from only calls this for names found in enums, so first always finds a match here.
            val enumType = list.first { it.name == type }

            // Only the constant names become allowed values; their numbers are dropped, and the
            // order follows the constants map.
            val enumValues = enumType.constants.keys.map { key ->
                StringValue(key)
            }

            return EnumPattern(
                values = enumValues,
                typeName = enumType.name
            )
        }

        private fun deferredPattern(
            list: List<Message>,
            type: String
        ) : Pattern {
            // The lookup throws NoSuchElementException if no message has this name; the deferred
            // pattern carries the name wrapped in parentheses.
            val message = list.first { it.name == type }

            return DeferredPattern("(${message.name})")
        }
    }
}
