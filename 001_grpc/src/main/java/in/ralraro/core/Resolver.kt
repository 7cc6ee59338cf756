package `in`.ralraro.core

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.pattern.Pattern

/**
 * Looks up the patterns that a DeferredPattern names, such as "(Order)".
 */
class Resolver(val newPatterns: Map<String, Pattern> = emptyMap()) {
    fun getPattern(typeName: String): Pattern =
        newPatterns[typeName] ?: throw ContractException("Type $typeName is not defined")
}
