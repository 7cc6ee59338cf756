/*
 * Checks how patterns accept or reject values and what reports they give: object keys, string
 * length and regex, email, number bounds and format, boolean constants, enums, exact values and
 * exactMatchElseType. A match reports an empty string, and a failure reports '>> path: message',
 * where the path names the failing key, or the list index and then the key.
 */
package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.utilities.jsonStringToValueMap
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class PatternMatchingTest {
    private val resolver = Resolver()

    /**
     * Parses the JSON text through the pattern before matching it, so each test compares the
     * report for a raw JSON string.
     */
    private fun JSONObjectPattern.report(json: String) = matches(parse(json, resolver), resolver).reportString()

    @Test
    fun `required, optional and unexpected keys are reported with their key path`() {
        val order = JSONObjectPattern(mapOf(
            "id" to StringPattern(),
            "note?" to StringPattern(),
            "items?" to ListPattern(JSONObjectPattern(mapOf("qty" to NumberPattern())))
        ))

        // Only id is required, so leaving out both optional keys still gives an empty report.
        assertEquals("", order.report("""{"id": "A1"}"""))
        assertEquals("", order.report("""{"id": "A1", "note": "x", "items": [{"qty": 1}]}"""))
        assertEquals(">> id: Key named id was missing", order.report("""{"note": "x"}"""))
        assertEquals(">> extra: Key named extra was unexpected", order.report("""{"id": "A1", "extra": 1}"""))
        // List indices start at zero, so the qty of the second item is reported as items[1].qty.
        assertEquals(
            ">> items[1].qty: Expected number, actual was \"two\"",
            order.report("""{"id": "A1", "items": [{"qty": 1}, {"qty": "two"}]}""")
        )
    }

    @Test
    fun `string length bounds and a regex that must match the whole string`() {
        // The length must be 2 to 4 and the regex must cover the whole string, so ABc fails on its
        // last letter although AB would match. A number is not a string at all.
        val code = StringPattern(minLength = 2, maxLength = 4, regex = "[A-Z]+")

        assertTrue(code.matches(StringValue("ABC"), resolver).isSuccess())
        assertFalse(code.matches(StringValue("A"), resolver).isSuccess())
        assertFalse(code.matches(StringValue("ABCDE"), resolver).isSuccess())
        assertFalse(code.matches(StringValue("ABc"), resolver).isSuccess())
        assertFalse(code.matches(NumberValue(12), resolver).isSuccess())
    }

    @Test
    fun `email needs an address and keeps the string rules`() {
        val email = EmailPattern(StringPattern(maxLength = 12))

        assertTrue(email.matches(StringValue("ann@x.io"), resolver).isSuccess())
        assertFalse(email.matches(StringValue("ann.x.io"), resolver).isSuccess())
        assertFalse(email.matches(StringValue("annabelle@x.io"), resolver).isSuccess())
    }

    @Test
    fun `number bounds are inclusive and only a double format takes fractions`() {
        // Both bounds are inclusive, so 18 and 120 pass and 17 and 121 fail. 18.5 lies in range
        // but fails until isDoubleFormat is set.
        val age = NumberPattern(minimum = BigDecimal(18), maximum = BigDecimal(120))

        assertTrue(age.matches(NumberValue(18), resolver).isSuccess())
        assertTrue(age.matches(NumberValue(120), resolver).isSuccess())
        assertFalse(age.matches(NumberValue(17), resolver).isSuccess())
        assertFalse(age.matches(NumberValue(121), resolver).isSuccess())
        assertFalse(age.matches(NumberValue(18.5), resolver).isSuccess())
        assertTrue(age.copy(isDoubleFormat = true).matches(NumberValue(18.5), resolver).isSuccess())
    }

    @Test
    fun `boolean const, enum membership and exact value`() {
        // The booleans are taken out of parsed JSON, so the patterns see them in the form the
        // parser produces.
        val yes = JSONObjectValue(jsonStringToValueMap("""{"flag": true}""")).jsonObject.getValue("flag")
        val no = JSONObjectValue(jsonStringToValueMap("""{"flag": false}""")).jsonObject.getValue("flag")
        val status = EnumPattern(listOf(StringValue("PLACED"), StringValue("SHIPPED")), "OrderStatus")

        assertTrue(BooleanPattern("true").matches(yes, resolver).isSuccess())
        assertFalse(BooleanPattern("true").matches(no, resolver).isSuccess())
        // A BooleanPattern without a constant takes either value.
        assertTrue(BooleanPattern().matches(no, resolver).isSuccess())
        assertTrue(status.matches(StringValue("SHIPPED"), resolver).isSuccess())
        assertFalse(status.matches(StringValue("LOST"), resolver).isSuccess())
        // Exact number values are compared as numbers, so 3 and 3.0 match.
        assertTrue(ExactValuePattern(NumberValue(3)).matches(NumberValue(3.0), resolver).isSuccess())
        assertFalse(ExactValuePattern(NumberValue(3)).matches(NumberValue(5), resolver).isSuccess())
    }

    @Test
    fun `exactMatchElseType matches values exactly, item by item, and type placeholders by type`() {
        // The quoted placeholders (string) and (number) become type checks. Every other value,
        // including each list item and each nested key, must be equal.
        val expected = JSONObjectValue(jsonStringToValueMap(
            """{"id": "(string)", "qty": "(number)", "tags": ["a", "b"], "address": {"city": "Pune"}}"""
        )).exactMatchElseType()
        fun matches(json: String) = expected.matches(JSONObjectValue(jsonStringToValueMap(json)), resolver).isSuccess()

        assertTrue(matches("""{"id": "X", "qty": 2.5, "tags": ["a", "b"], "address": {"city": "Pune"}}"""))
        assertFalse(matches("""{"id": 1, "qty": 2.5, "tags": ["a", "b"], "address": {"city": "Pune"}}"""))
        // Lists must match item by item, in order and in length, so reordered or extra tags fail.
        // A different city fails too, and so does a missing placeholder key.
        assertFalse(matches("""{"id": "X", "qty": 2, "tags": ["b", "a"], "address": {"city": "Pune"}}"""))
        assertFalse(matches("""{"id": "X", "qty": 2, "tags": ["a", "b", "c"], "address": {"city": "Pune"}}"""))
        assertFalse(matches("""{"id": "X", "qty": 2, "tags": ["a", "b"], "address": {"city": "Goa"}}"""))
        assertFalse(matches("""{"id": "X", "tags": ["a", "b"], "address": {"city": "Pune"}}"""))
    }

    @Test
    fun `parse keeps whole numbers as Int and others as Double`() {
        // The expected values give qty an Int and give price and total a Double.
        val values = jsonStringToValueMap("""{"qty": 3, "price": 2.5, "total": 4.0}""")

        assertEquals(NumberValue(3), values["qty"])
        assertEquals(NumberValue(2.5), values["price"])
        assertEquals(NumberValue(4.0), values["total"])
    }
}
