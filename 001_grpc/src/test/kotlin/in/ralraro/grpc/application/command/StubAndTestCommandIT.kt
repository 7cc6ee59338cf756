/*
 * Checks that the stub and test commands both exit with 1 when a spec listed in ralraro.json does
 * not compile.
 */
package `in`.ralraro.grpc.application.command

import application.findRandomFreePort
import `in`.ralraro.grpc.runJar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs the commands from the packaged jar, since they end the process with their exit code.
 */
class StubAndTestCommandIT {
    @TempDir
    lateinit var dir: File

    @Test
    fun `stub and test exit 1 when a spec of ralraro json does not compile`() {
        // The message has no name and its brace is never closed, so protoc cannot compile it.
        dir.resolve("bad.proto").writeText("syntax = \"proto3\";\nmessage {\n")
        dir.resolve("ralraro.json").writeText("""{"sources": [{"stub": ["bad.proto"], "test": ["bad.proto"]}]}""")

        val (stub, stubOutput) = runJar(dir, "stub", "--port", findRandomFreePort().toString())
        // The test command is given port 1, and no stub is started for it.
        val (test, testOutput) = runJar(dir, "test", "--port", "1")

        assertEquals(1, stub, stubOutput)
        assertEquals(1, test, testOutput)
    }
}
