/*
 * Leaf patterns for strings, emails, numbers, booleans, enums, exact values and named types. Each
 * one matches a Value and can generate a value that keeps its rules. matches returns
 * Result.Success, or a Result.Failure built by mismatch or with its own message. generate draws
 * random data within the pattern's bounds. DeferredPattern passes both calls to the pattern the
 * Resolver holds under its name.
 */
package `in`.ralraro.core.pattern

import com.github.curiousoddman.rgxgen.RgxGen
import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.core.value.Value
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

/**
 * Goes through the number's text, so a Double 0.1 becomes exactly 0.1 rather than its binary
 * expansion. The comparisons below rely on this.
 */
private fun NumberValue.toBigDecimal() = BigDecimal(number.toString())

private val alphanumeric = ('a'..'z') + ('A'..'Z') + ('0'..'9')

/**
 * A string within its length bounds; a regex must match the whole string.
 */
data class StringPattern(
    val typeAlias: String? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val regex: String? = null
) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return mismatch("string", sampleData)

        val length = sampleData.string.length
        return when {
            // The checks run in order, so a string that is both too short and off-regex reports
            // only the length failure.
            minLength != null && length < minLength -> Result.Failure("Expected a string of at least $minLength characters, actual was $length characters: $sampleData")
            maxLength != null && length > maxLength -> Result.Failure("Expected a string of at most $maxLength characters, actual was $length characters: $sampleData")
            regex != null && !Regex(regex).matches(sampleData.string) -> Result.Failure("Expected a string matching the regex $regex, actual was $sampleData")
            else -> Result.Success
        }
    }

    /**
     * The regex's ^ and $ anchors are dropped first, since a string is generated to match it whole.
     */
    override fun generate(resolver: Resolver): Value {
        if (regex != null)
            // Removes a leading ^ and every $ not preceded by a backslash, so an escaped \$ stays
            // a literal dollar. For example, ^a\d+$ becomes a\d+ before RgxGen builds a string
            // from it.
            return StringValue(RgxGen.parse(regex.removePrefix("^").replace(Regex("""(?<!\\)\$"""), "")).generate())

        // With no bounds the length is 5 to 10. With only maxLength 3, shortest is 3 and the
        // length is exactly 3. With only minLength 8, the length is 8 to 13.
        val shortest = minLength ?: minOf(5, maxLength ?: 5)
        val length = (shortest..(maxLength ?: (shortest + 5))).random()
        return StringValue(String(CharArray(length) { alphanumeric.random() }))
    }
}

data class EmailPattern(val stringPattern: StringPattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val result = stringPattern.matches(sampleData, resolver)
        return when {
            !result.isSuccess() -> result
            // This runs only after stringPattern succeeded, and StringPattern succeeds only on a
            // StringValue, so the cast holds.
            !emailRegex.matches((sampleData as StringValue).string) -> mismatch("an email address", sampleData)
            else -> Result.Success
        }
    }

    override fun generate(resolver: Resolver): Value =
        StringValue(String(CharArray(5) { ('a'..'z').random() }) + "@example.com")

    private companion object {
        val emailRegex = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
    }
}

/**
 * A number within its bounds (inclusive); a whole number unless isDoubleFormat. HIGHEST_DECIMAL and
 * LOWEST_DECIMAL mean no bound.
 */
data class NumberPattern(
    val typeAlias: String? = null,
    val minimum: BigDecimal = LOWEST_DECIMAL,
    val maximum: BigDecimal = HIGHEST_DECIMAL,
    val isDoubleFormat: Boolean = false
) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return mismatch("number", sampleData)

        val number = sampleData.toBigDecimal()
        return when {
            // stripTrailingZeros makes 2.0 count as whole (scale 0). 2.5 keeps scale 1 and fails
            // when isDoubleFormat is false.
            !isDoubleFormat && number.stripTrailingZeros().scale() > 0 -> mismatch("a whole number", sampleData)
            number < minimum -> Result.Failure("Expected a number of at least $minimum, actual was $sampleData")
            number > maximum -> Result.Failure("Expected a number of at most $maximum, actual was $sampleData")
            else -> Result.Success
        }
    }

    override fun generate(resolver: Resolver): Value {
        // With only maximum 50 set, values come from -50 to 50. With no bounds they come from 1 to
        // 101, and a minimum alone gives minimum to minimum+100.
        val lowest = when {
            minimum != LOWEST_DECIMAL -> minimum
            maximum != HIGHEST_DECIMAL -> maximum - BigDecimal(100)
            else -> BigDecimal.ONE
        }
        val highest = if (maximum != HIGHEST_DECIMAL) maximum else lowest + BigDecimal(100)

        if (isDoubleFormat)
            return NumberValue(lowest.toDouble() + Random.nextDouble() * (highest - lowest).toDouble())
        // Whole numbers round the bounds inward, so a range of 1.5 to 3.2 yields 2 or 3.
        return NumberValue((lowest.setScale(0, RoundingMode.CEILING).toInt()..highest.setScale(0, RoundingMode.FLOOR).toInt()).random())
    }

    companion object {
        /**
         * These mark an unset bound, and generate tests for them with equals. A bound passed
         * explicitly with this same value therefore also counts as unset.
         */
        val HIGHEST_DECIMAL: BigDecimal = BigDecimal(Double.MAX_VALUE)
        val LOWEST_DECIMAL: BigDecimal = HIGHEST_DECIMAL.negate()
    }
}

/**
 * A boolean; when const is set, only that value.
 */
data class BooleanPattern(val const: String? = null) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData !is BooleanValue -> mismatch("boolean", sampleData)
        // const is read with toBoolean, so any text other than "true" (in any case) expects false.
        const != null && sampleData.booleanValue != const.toBoolean() -> mismatch(const, sampleData)
        else -> Result.Success
    }

    override fun generate(resolver: Resolver): Value = BooleanValue(const?.toBoolean() ?: Random.nextBoolean())
}

data class EnumPattern(val values: List<Value>, val typeName: String) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData in values) Result.Success else mismatch("one of $typeName ${values.joinToString()}", sampleData)

    override fun generate(resolver: Resolver): Value = values.random()
}

data class ExactValuePattern(override val pattern: Value) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // Numbers compare by value through BigDecimal, so NumberValue(2) matches NumberValue(2.0)
        // even though the two data classes are not equal.
        val same = if (pattern is NumberValue && sampleData is NumberValue)
            pattern.toBigDecimal().compareTo(sampleData.toBigDecimal()) == 0
        else pattern == sampleData
        return if (same) Result.Success else mismatch(pattern.toString(), sampleData)
    }

    override fun generate(resolver: Resolver): Value = pattern
}

/**
 * Stands for a type named in parentheses, such as "(Order)", found through the resolver.
 */
data class DeferredPattern(override val pattern: String) : Pattern {
    /**
     * typeName is the bare name, such as "Order" for "(Order)", while resolver lookups use the
     * full parenthesised text.
     */
    val typeName = pattern.removeSurrounding("(", ")")

    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolver.getPattern(pattern).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = resolver.getPattern(pattern).generate(resolver)
}
