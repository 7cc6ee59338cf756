/*
 * Checks scenario loading, single test runs and coverage merging. One stub of shop and signup is
 * started before all tests and stopped after them, and its address reaches the tests through the
 * JVM-wide HOST and PORT properties.
 */
package `in`.ralraro.grpc.junit

import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.grpc.importValidateProto
import `in`.ralraro.grpc.report.RPCCoverage
import `in`.ralraro.grpc.specFile
import `in`.ralraro.grpc.startStub
import `in`.ralraro.grpc.stub.GrpcStub
import io.grpc.Status
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RalraroGrpcContractTestTest {
    companion object {
        private lateinit var stub: GrpcStub

        @BeforeAll
        @JvmStatic
        fun startStub() {
            System.setProperty("EXAMPLES_DIR", "")
            importValidateProto()
            val (started, port) = startStub(specFile("shop.proto"), specFile("signup.proto"))
            stub = started
            System.setProperty("HOST", "localhost")
            System.setProperty("PORT", port.toString())
        }

        @AfterAll
        @JvmStatic
        fun stopStub() = stub.stop()
    }

    private fun contracts(vararg names: String) = names.map { ContractPathData("", specFile(it).path) }

    @Test
    fun `every scenario of the specs passes against their stub`() {
        val scenarios = RalraroGrpcContractTest.getScenariosFrom(contracts("shop.proto", "signup.proto"))
        // runTest returns each scenario's result together with the request it sent. One of those
        // requests must be the A1 example as compact JSON.
        val results = scenarios.mapIndexed { index, scenario -> RalraroGrpcContractTest.runTest(scenario, index, reportEnabled = true) }

        assertEquals(2 + 3 + 1 + 9, scenarios.size)
        results.forEach { (result, _) -> assertTrue(result.isSuccess(), result.reportString()) }
        assertTrue(results.any { (_, request) -> request == """{"order_id":"A1"}""" })
    }

    @Test
    fun `an example whose response differs from the server's fails with the difference`() {
        // Points EXAMPLES_DIR at another folder only while the scenarios load. The finally block
        // resets it because system properties are shared by every test in the JVM.
        System.setProperty("EXAMPLES_DIR", specFile("other_examples").path)
        val scenario = try {
            RalraroGrpcContractTest.getScenariosFrom(contracts("shop.proto")).single { it.scenarioName.endsWith("get_a1.json") }
        } finally {
            System.setProperty("EXAMPLES_DIR", "")
        }

        val (result, _) = RalraroGrpcContractTest.runTest(scenario, 0, reportEnabled = true)

        assertFalse(result.isSuccess())
        // The stub answers SHIPPED for A1 while this example expects PLACED, and the report names
        // the field and both values.
        assertEquals(">> status: Expected \"PLACED\", actual was \"SHIPPED\"", result.reportString())
    }

    @Test
    fun `coverage keeps one entry a method with its messages and status codes`() {
        val coverages = mutableListOf<RPCCoverage>()
        // merge keeps one entry per method in first-seen order, appends the messages and adds each
        // status code only once. GetOrder ends with a, c and d, but with OK just once, followed by
        // INVALID_ARGUMENT.
        RPCCoverage.merge(coverages, RPCCoverage("shop.OrderService/GetOrder", listOf("a"), listOf(Status.Code.OK)))
        RPCCoverage.merge(coverages, RPCCoverage("rules.Signup/Register", listOf("b"), listOf(Status.Code.OK)))
        RPCCoverage.merge(coverages, RPCCoverage("shop.OrderService/GetOrder", listOf("c"), listOf(Status.Code.INVALID_ARGUMENT)))
        RPCCoverage.merge(coverages, RPCCoverage("shop.OrderService/GetOrder", listOf("d"), listOf(Status.Code.OK)))

        assertEquals(listOf(
            RPCCoverage("shop.OrderService/GetOrder", listOf("a", "c", "d"), listOf(Status.Code.OK, Status.Code.INVALID_ARGUMENT)),
            RPCCoverage("rules.Signup/Register", listOf("b"), listOf(Status.Code.OK))
        ), coverages)
    }
}
