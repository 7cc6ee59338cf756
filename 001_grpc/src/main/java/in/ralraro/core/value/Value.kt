/*
 * JSON value types whose toString writes JSON text and whose exactMatchElseType turns a sample
 * value into a pattern. Objects and arrays recurse into their members. For example, {"id":
 * "(number)", "ok": true} becomes an object pattern with a NumberPattern for id and an
 * ExactValuePattern for ok.
 */
package `in`.ralraro.core.value

import com.fasterxml.jackson.core.io.JsonStringEncoder
import `in`.ralraro.core.pattern.BooleanPattern
import `in`.ralraro.core.pattern.ExactValuePattern
import `in`.ralraro.core.pattern.JSONArrayPattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.StringPattern

/**
 * A JSON value. Each value's toString is its JSON text.
 */
interface Value {
    /**
     * A pattern that accepts only this value.
     */
    fun exactMatchElseType(): Pattern = ExactValuePattern(this)
}

data class StringValue(val string: String) : Value {
    /**
     * A string written as a type in parentheses, such as "(string)", accepts any value of that type.
     */
    override fun exactMatchElseType(): Pattern = when (string) {
        "(string)" -> StringPattern()
        "(number)" -> NumberPattern(isDoubleFormat = true)
        "(boolean)" -> BooleanPattern()
        else -> ExactValuePattern(this)
    }

    /**
     * Jackson's encoder escapes quotes, backslashes and control characters, so a"b is written as
     * "a\"b".
     */
    override fun toString() = "\"${String(JsonStringEncoder.getInstance().quoteAsString(string))}\""
}

data class NumberValue(val number: Number) : Value {
    override fun toString() = number.toString()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toString() = booleanValue.toString()
}

data class JSONArrayValue(val list: List<Value>) : Value {
    /**
     * Yields a fixed-length pattern, so a sample must have exactly as many items as this one.
     */
    override fun exactMatchElseType(): Pattern = JSONArrayPattern(list.map { it.exactMatchElseType() })

    override fun toString() = list.joinToString(",", "[", "]")
}

data class JSONObjectValue(val jsonObject: Map<String, Value>) : Value {
    override fun exactMatchElseType(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.exactMatchElseType() })

    /**
     * Keys go through StringValue so they get the same quoting and escaping as string values.
     */
    override fun toString() = jsonObject.entries.joinToString(",", "{", "}") { "${StringValue(it.key)}:${it.value}" }
}
