package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.value.Value

/**
 * A rule that a JSON value may keep, and that can generate a value keeping it.
 */
interface Pattern {
    /**
     * What the pattern is built on: the keys of an object pattern, the item pattern of a list.
     */
    val pattern: Any
        get() = this

    fun matches(sampleData: Value?, resolver: Resolver): Result

    fun generate(resolver: Resolver): Value
}

class ContractException(message: String) : Exception(message)

/**
 * Names the key that a negative case mutates.
 */
data class Row(val name: String = "")

internal fun mismatch(expected: String, actual: Value?) = Result.Failure("Expected $expected, actual was ${actual ?: "nothing"}")
