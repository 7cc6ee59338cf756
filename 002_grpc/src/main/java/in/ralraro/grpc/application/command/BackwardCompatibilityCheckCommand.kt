/*
 * Checks whether a new gRPC specification still satisfies the scenarios of an old one, and reports
 * a pass or fail verdict. execute copies the bundled proto resources to a temporary directory and
 * starts a GrpcStub from the new spec on a random free port. It then has protoc build a descriptor
 * set for the old spec and runs that spec's scenarios against the stub. allScenariosPassed must
 * run before printVerdict, because it sets checkCount, which the verdict prints. A shutdown hook
 * stops the stub and removes the temporary files when the JVM exits.
 */
package `in`.ralraro.grpc.application.command

import application.findRandomFreePort
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.exitWithMessage
import `in`.ralraro.grpc.application.command.utils.deleteTempProtoFilesDir
import `in`.ralraro.grpc.application.command.utils.saveProtoResourcesFromJarInTempProtoFilesDir
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.specification.GrpcSpecification
import `in`.ralraro.grpc.stub.GrpcStub
import `in`.ralraro.grpc.utils.consoleErrPrintlnWithTag
import `in`.ralraro.grpc.utils.consoleLogEndOfTheTest
import `in`.ralraro.grpc.utils.consoleLogStartOfTheTest
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.newLine
import `in`.ralraro.grpc.utils.setImportPath
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import picocli.CommandLine
import picocli.CommandLine.Option

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    mixinStandardHelpOptions = true,
    description = ["Check backward compatibility of a grpc specification"]
)
class BackwardCompatibilityCheckCommand : Callable<Unit> {
    @Option(names = ["--new-spec"], required = true, description = ["New specification file path"])
    lateinit var newSpec: String

    @Option(names = ["--old-spec"], required = true, description = ["Old specification file path"])
    lateinit var oldSpec: String

    @Option(names = ["--import-path"], required = false, description = ["File path of imported protos"])
    var importPath: String = ""

    private lateinit var grpcStub: GrpcStub
    /**
     * Set in allScenariosPassed and read by printVerdict; it stays 0 until the scenarios have run.
     */
    private var checkCount = 0

    fun execute() {
        saveProtoResourcesFromJarInTempProtoFilesDir()
        val stubPort = findRandomFreePort()
        System.setProperty("STUB_PORT", stubPort.toString())
        System.setProperty("PORT", stubPort.toString())
        System.setProperty("HOST", "0.0.0.0")
        setImportPath(importPath)
        val stub = GrpcStub(listOf(newSpec))
        // The hook is registered before grpcStub is assigned, so a read of the uninitialised
        // lateinit field inside the hook throws within runCatching and is discarded.
        registerShutdownHook()
        grpcStub = stub
        grpcStub.start()
        val allPassed = allScenariosPassed()
        grpcStub.stop()
        printVerdict(allPassed)
    }

    private fun printVerdict(passed: Boolean) {
        logger.log("\n\n")
        consoleLogWithTag("Checks Run: $checkCount")
        if (passed) {
            consoleLogWithTag("Verdict: PASS, all changes were backward compatible\n")
            logger.log("-".repeat(63))
            logger.log("Process exited with status code 0")
            // exitProcess calls System.exit, so the shutdown hook runs next and deletes the
            // temporary files.
            exitProcess(0)
        } else {
            consoleErrPrintlnWithTag("Verdict: FAIL, backward incompatible changes were found")
            logger.log("-".repeat(67))
            exitWithMessage("Process exited with status code 1")
        }
    }

    // Runs the old specification's scenarios against a stub built from the new specification
    private fun allScenariosPassed(): Boolean {
        val oldSpecDescriptorFile = descriptorFileNameFor(oldSpec)
        createTempDescriptorSetFileUsingProtoc(File(oldSpec).path, oldSpecDescriptorFile)
        val oldSpecification = GrpcSpecification.from(File(oldSpec), oldSpecDescriptorFile)
        // Each old scenario is expanded through newBasedOn and the results are flattened, so
        // checkCount counts the expanded scenarios.
        val scenarios = oldSpecification.toFeature().scenarios.flatMap { it.newBasedOn() }
        val results = scenarios.map {
            consoleLogStartOfTheTest(it.scenarioName)
            val (status, _, _) = it.execute()
            val result = if (status.isSuccess()) "PASSED" else "FAILED"
            if (status.isSuccess().not()) { consoleLog(status.reportString()); consoleLog(newLine) }
            consoleLogWithTag("Result: $result")
            consoleLogEndOfTheTest()
            status
        }
        checkCount = scenarios.size
        // all returns true for an empty list, so an old spec with no scenarios gives PASS with
        // Checks Run: 0.
        return results.all { it.isSuccess() }
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    consoleLog(StringLog("Shutting down gRPC stub server"))
                    runCatching {
                        // stop has already been called in execute before exit, and any exception
                        // from this call is discarded so that the deletions below still run.
                        grpcStub.stop()
                    }
                    File(descriptorFileNameFor(oldSpec)).delete()
                    File(descriptorFileNameFor(newSpec)).delete()
                    deleteTempProtoFilesDir()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }

    /**
     * The spec's base name with .pb, relative to the working directory; for example,
     * specs/orders.proto becomes orders.pb.
     */
    private fun descriptorFileNameFor(specPath: String) = File(specPath).nameWithoutExtension + ".pb"

    override fun call() {
        execute()
    }
}
