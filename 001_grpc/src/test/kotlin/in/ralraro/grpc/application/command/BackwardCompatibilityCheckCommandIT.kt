/*
 * Checks the backward compatibility command end to end through the packaged jar, reading its exit
 * code and its printed verdict.
 */
package `in`.ralraro.grpc.application.command

import `in`.ralraro.grpc.runJar
import `in`.ralraro.grpc.specFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs the command from the packaged jar, since it ends the process with its verdict.
 */
class BackwardCompatibilityCheckCommandIT {
    @TempDir
    lateinit var dir: File

    private fun check(workingDir: File, vararg args: String) = runJar(workingDir, "backwardCompatibilityCheck", *args)

    @Test
    fun `a new spec that keeps the old one's clients passes and one that changes a response type fails`() {
        val old = dir.resolve("old").also { it.mkdirs() }
        // The old spec sits alone in the working folder and is named relatively, while the new
        // specs are given by path. Afterwards the folder must still hold only shop.proto, so the
        // command writes no files there.
        specFile("shop.proto").copyTo(old.resolve("shop.proto"))

        val (compatible, compatibleOutput) = check(old, "--old-spec", "shop.proto", "--new-spec", specFile("new/shop.proto").path, "--import-path", specFile("imports").path)
        val (incompatible, incompatibleOutput) = check(old, "--old-spec", "shop.proto", "--new-spec", specFile("broken/shop.proto").path)

        assertEquals(0, compatible, compatibleOutput)
        // Exit code 0 goes with a PASS verdict and four checks run; exit code 1 goes with FAIL.
        assertTrue(compatibleOutput.contains("Checks Run: 4") && compatibleOutput.contains("Verdict: PASS"), compatibleOutput)
        assertEquals(1, incompatible, incompatibleOutput)
        assertTrue(incompatibleOutput.contains("Verdict: FAIL"), incompatibleOutput)
        assertEquals(listOf("shop.proto"), old.list()!!.toList())
    }

    @Test
    fun `the jar runs from a folder whose name holds a space`() {
        // The jar is copied under a folder name that holds a space and checks one spec against
        // itself, which must exit 0.
        val jar = File(System.getProperty("ralraro.jar")).copyTo(dir.resolve("with space/ralraro-grpc.jar"))
        val spec = specFile("shop.proto").path

        val (status, output) = runJar(dir, "backwardCompatibilityCheck", "--old-spec", spec, "--new-spec", spec, jar = jar.path)

        assertEquals(0, status, output)
    }
}
