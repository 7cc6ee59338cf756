package `in`.ralraro.grpc.models

import `in`.ralraro.grpc.validation.ValidationRule

data class Message(val name: String, val fields: List<MessageField>)

data class MessageField(val name: String, val type: String, val label: String?, val validations: List<FieldValidation>) {
    /**
     * Set by the rule (validate.rules).message.required = true.
     */
    fun isRequiredField() = validations.any {
        it.name == "message" && it.value.first == ValidationRule.REQUIRED.value && it.value.second.toString().toBoolean()
    }
}

/**
 * One (validate.rules) rule: (validate.rules).string = {min_len: 1} gives name "string" and value
 * "min_len" to "1".
 */
data class FieldValidation(val name: String, val value: Pair<String, Any?>)
