/*
 * Checks that a JSON object pattern generates values the same pattern then accepts, and that
 * newBasedOn splits an object pattern into its variants. The shared order pattern mixes required
 * keys, keys ending in '?', a nested object and each kind of constraint, so every test works from
 * this one fixture.
 */
package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.JSONArrayValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.RepeatedTest
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class PatternGenerationTest {
    private val resolver = Resolver()

    private val order = JSONObjectPattern(mapOf(
        "id" to StringPattern(minLength = 3, maxLength = 5),
        "code?" to StringPattern(regex = "^[A-Z]{3}-[0-9]{2}$"),
        "email?" to EmailPattern(StringPattern()),
        "qty?" to NumberPattern(minimum = BigDecimal(2), maximum = BigDecimal(4)),
        "price?" to NumberPattern(minimum = BigDecimal(1), maximum = BigDecimal(2), isDoubleFormat = true),
        "accepted?" to BooleanPattern("true"),
        "status?" to EnumPattern(listOf(StringValue("PLACED")), "OrderStatus"),
        "tags?" to ListPattern(StringPattern()),
        "address" to JSONObjectPattern(mapOf("city?" to StringPattern()))
    ))

    @RepeatedTest(20)
    fun `a generated object has every key without the question mark, and keeps every rule`() {
        val generated = order.generate(resolver)

        // Every optional key is present with its '?' dropped, and the keys come out in the order
        // the pattern declares them.
        assertEquals(listOf("id", "code", "email", "qty", "price", "accepted", "status", "tags", "address"), generated.jsonObject.keys.toList())
        assertTrue(order.matches(generated, resolver).isSuccess(), order.matches(generated, resolver).reportString())
        // qty has no isDoubleFormat and must be an Int, price has it and must be a Double, the
        // true constant is kept, and tags hold one to three items.
        assertTrue((generated.jsonObject["qty"] as NumberValue).number is Int)
        assertTrue((generated.jsonObject["price"] as NumberValue).number is Double)
        assertEquals(BooleanValue(true), generated.jsonObject["accepted"])
        assertTrue((generated.jsonObject["tags"] as JSONArrayValue).list.size in 1..3)
    }

    @Test
    fun `a broken regex appended after the anchor generates strings that fail the original`() {
        // Once the Kotlin escape is removed, the pattern is ^[A-Z]{3}$_, and the generated string
        // must be three capitals followed by an underscore, such as QWE_.
        val broken = StringPattern(regex = "^[A-Z]{3}\$_").generate(resolver) as StringValue

        assertTrue(Regex("[A-Z]{3}_").matches(broken.string), broken.string)
    }

    @Test
    fun `newBasedOn gives the object with every key and the one with required keys only`() {
        val variants = order.newBasedOn(Row(), resolver)

        // Two variants come back: first the one with every key, then the one with only the keys
        // lacking '?', here id and address. A pattern with no optional keys yields just itself.
        assertEquals(listOf(order.pattern.keys, setOf("id", "address")), variants.map { it.pattern.keys })
        val requiredOnly = JSONObjectPattern(mapOf("id" to StringPattern()))
        assertEquals(listOf(requiredOnly), requiredOnly.newBasedOn(Row(), resolver))
    }
}
