/*
 * Checks what GrpcSpecification builds from proto specs: request patterns that carry the validate
 * rules, negative cases that each break one rule, one RPC per example, exclusive double bounds and
 * negative scenarios. Each test starts with EXAMPLES_DIR reset, since other tests change that
 * JVM-wide property.
 */
package `in`.ralraro.grpc.specification

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.BooleanPattern
import `in`.ralraro.core.pattern.EmailPattern
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Row
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.grpc.pattern.withNegativeConstraints
import `in`.ralraro.grpc.specFile
import io.grpc.Status
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class GrpcSpecificationTest {
    private val resolver = Resolver()

    @BeforeEach
    fun examplesBesideTheSpec() {
        System.setProperty("EXAMPLES_DIR", "")
    }

    /**
     * Picks the SignupRequest entry that has no example attached.
     */
    private fun signupRequestPattern() =
        GrpcSpecification.from(specFile("signup.proto"), "signup.pb").messagePatterns.first { it.name == "SignupRequest" && it.example == null }.pattern

    @Test
    fun `the validate rules of the spec reach the request pattern`() {
        // Each field becomes an optional key typed by its proto type and carrying its rules.
        // customer is the only required key, and its nested pattern keeps the alias Customer.
        assertEquals(JSONObjectPattern(mapOf(
            "code?" to StringPattern("string", regex = "^[A-Z]{3}$"),
            "age?" to NumberPattern("int32", BigDecimal(18), BigDecimal(120)),
            "seats?" to NumberPattern("int32", BigDecimal(2), BigDecimal(9)),
            "score?" to NumberPattern("double", BigDecimal(1), BigDecimal(5), isDoubleFormat = true),
            "accepted?" to BooleanPattern("true"),
            "customer" to JSONObjectPattern(mapOf(
                "name?" to StringPattern("string", minLength = 2, maxLength = 10),
                "email?" to EmailPattern(StringPattern("string")),
                "level?" to NumberPattern("int32", minimum = BigDecimal(3))
            ), typeAlias = "Customer")
        )), signupRequestPattern())
    }

    @Test
    fun `every negative case breaks its one rule, whatever value it generates`() {
        val request = signupRequestPattern()
        // The nine cases come in field order, with the upper bound before the lower one. score,
        // accepted and email get no case, and the case for customer removes that required key.
        val negativeCases = request.withNegativeConstraints(Row(), resolver).toList()

        assertEquals(listOf(
            "\"code?\" field with invalid regex",
            "\"age?\" field with value greater than maximum value '120'",
            "\"age?\" field with value lesser than minimum value '18'",
            "\"seats?\" field with value greater than maximum value '9'",
            "\"seats?\" field with value lesser than minimum value '2'",
            "\"name?\" field with length greater than maxLength '10'",
            "\"name?\" field with length lesser than minLength '2'",
            "\"level?\" field with value lesser than minimum value '3'",
            "required field \"customer\" removed from the request"
        ), negativeCases.map { it.mutationDetail })
        // Generation is random, so every case is generated twenty times, and the original request
        // pattern must reject each object.
        repeat(20) {
            negativeCases.forEach { negativeCase ->
                val generated = (negativeCase.value as JSONObjectPattern).generate(resolver)
                assertFalse(request.matches(generated, resolver).isSuccess(), "${negativeCase.mutationDetail}: $generated")
            }
        }
    }

    @Test
    fun `each valid example beside the spec gives its method an RPC of its own`() {
        // GetOrder appears once for each of its three examples, and each RPC's request and
        // response carry the same example name.
        val getOrder = GrpcSpecification.from(specFile("shop.proto"), "shop.pb").services.single().rpcs.filter { it.name == "GetOrder" }

        assertEquals(setOf("get_a1.json", "get_b2.json", "get_missing.json"), getOrder.map { it.requestType.exampleName }.toSet())
        getOrder.forEach { assertEquals(it.requestType.exampleName, it.responseType.exampleName) }
    }

    @Test
    fun `a double's exclusive bounds keep out the bounds alone`() {
        // Weight's kg bounds of 0.5 and 2.5 are exclusive, so both bounds are refused, while 2.4
        // and the smallest double above 0.5 pass.
        val weight = GrpcSpecification.from(specFile("two.proto"), "two.pb").messagePatterns.first { it.name == "Weight" }.pattern
        fun accepts(kg: Double) = weight.matches(JSONObjectValue(mapOf("kg" to NumberValue(kg))), resolver).isSuccess()

        assertEquals(listOf(false, true, true, false), listOf(0.5, 0.5000000000000001, 2.4, 2.5).map(::accepts))
    }

    @Test
    fun `an example of a later service's method gives that method its RPC`() {
        // Examples reach the methods of a later service as well: Echo of the service Second gets
        // echo.json.
        val echo = GrpcSpecification.from(specFile("two.proto"), "two.pb").services.single { it.name == "Second" }.rpcs.single { it.name == "Echo" }

        assertEquals("echo.json", echo.requestType.exampleName)
    }

    @Test
    fun `the negative scenarios of an example send a mutated request and expect an invalid argument`() {
        // The signup spec gives one scenario, from register.json. It has nine negatives, as many
        // as the negative cases above, and each drops both examples and expects INVALID_ARGUMENT.
        val scenario = GrpcSpecification.from(specFile("signup.proto"), "signup.pb").toFeature().scenarios.single()
        val negatives = scenario.negativeBasedOn()

        assertEquals("register.json", scenario.rpc.requestType.exampleName)
        assertEquals(9, negatives.size)
        negatives.forEach {
            assertTrue(it.rpc.requestType.example == null && it.rpc.responseType.example == null)
            assertEquals(Status.Code.INVALID_ARGUMENT, it.expectedStatusCode)
        }
    }
}
