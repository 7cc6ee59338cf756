package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.utilities.jsonStringToValueMap
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.Value

/**
 * A JSON object. A key ending in "?" is optional, every other key is required, and a key the
 * pattern lacks is a failure.
 */
data class JSONObjectPattern(override val pattern: Map<String, Pattern>, val typeAlias: String? = null) : Pattern {
    fun parse(value: String, resolver: Resolver): Value = JSONObjectValue(jsonStringToValueMap(value))

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)

        val actual = sampleData.jsonObject
        val missingOrMismatched = pattern.mapNotNull { (key, valuePattern) ->
            val name = key.removeSuffix("?")
            when {
                name in actual -> valuePattern.matches(actual[name], resolver) as? Result.Failure
                key.endsWith("?") -> null
                else -> Result.Failure("Key named $name was missing")
            }?.breadCrumb(name)
        }
        val unexpected = actual.keys.filter { it !in pattern && "$it?" !in pattern }.map {
            Result.Failure("Key named $it was unexpected").breadCrumb(it)
        }
        return Result.from(missingOrMismatched + unexpected)
    }

    /**
     * Every key gets a value, optional ones too, under its name without the "?".
     */
    override fun generate(resolver: Resolver): JSONObjectValue =
        JSONObjectValue(pattern.entries.associate { (key, valuePattern) -> key.removeSuffix("?") to valuePattern.generate(resolver) })

    /**
     * The object with every key and, where it has optional keys, the object with the required keys
     * only.
     */
    fun newBasedOn(row: Row, resolver: Resolver): List<JSONObjectPattern> {
        val requiredOnly = pattern.filterKeys { !it.endsWith("?") }
        return if (requiredOnly.size == pattern.size) listOf(this) else listOf(this, copy(pattern = requiredOnly))
    }
}
