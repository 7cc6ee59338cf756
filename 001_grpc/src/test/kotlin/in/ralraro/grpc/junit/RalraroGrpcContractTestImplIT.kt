/*
 * Runs the test factory against a live stub twice. With the stub of the same specs, no test may
 * fail; with the broken shop spec, exactly the three GetOrder example tests fail.
 */
package `in`.ralraro.grpc.junit

import `in`.ralraro.grpc.importValidateProto
import `in`.ralraro.grpc.specFile
import `in`.ralraro.grpc.startStub
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Runs the test factory from the packaged jar, whose protos it hands to protoc, in a working folder
 * that holds ralraro.json.
 */
class RalraroGrpcContractTestImplIT {
    /**
     * The config sits in the JVM's working folder and is deleted after each test.
     */
    private val config = File("ralraro.json")

    @AfterEach
    fun removeConfig() {
        config.delete()
    }

    private fun failuresAgainstStubOf(spec: File): List<String> {
        System.setProperty("EXAMPLES_DIR", "")
        importValidateProto()
        // The tests read both specs from the config, while the stub serves signup plus the spec
        // under test. HOST and PORT then point the tests at that stub.
        config.writeText("""{"sources": [{"test": ["${specFile("signup.proto").path}", "${specFile("shop.proto").path}"]}]}""")
        val (stub, port) = startStub(specFile("signup.proto"), spec)
        System.setProperty("HOST", "localhost")
        System.setProperty("PORT", port.toString())
        try {
            // JUnit closes the stream once its tests have run, as here.
            return RalraroGrpcContractTestImpl().contractTests().use { stream ->
                val tests = stream.toList()
                // Fifteen tests must come out. Each executable is run, and every failure is kept
                // as its display name plus message; the finally block stops the stub even when an
                // assertion throws.
                assertEquals(2 + 3 + 1 + 9, tests.size)
                tests.mapNotNull { test -> runCatching { test.executable.execute() }.exceptionOrNull()?.let { "${test.displayName}: ${it.message}" } }
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `every dynamic test passes against the stub of the contracts`() {
        assertEquals(emptyList<String>(), failuresAgainstStubOf(specFile("shop.proto")))
    }

    @Test
    fun `the tests the server breaks fail with their reports`() {
        val failures = failuresAgainstStubOf(specFile("broken/shop.proto"))

        assertEquals(3, failures.size, failures.toString())
        assertTrue(failures.all { it.startsWith("[+ve] shop.OrderService/GetOrder | example: ") && it.contains(">> status: ") }, failures.toString())
    }
}
