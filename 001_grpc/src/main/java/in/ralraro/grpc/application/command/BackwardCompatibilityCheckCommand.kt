/*
 * Runs a picocli subcommand that starts a gRPC stub serving the new proto spec, then runs test
 * scenarios derived from the old spec against it. It exits with status 0 if every scenario passes,
 * and otherwise reports a failure. call() first snapshots the working directory and saves proto
 * resources from the jar. It then sets port, host and import-path system properties before
 * building the stub, so the order of those steps matters. Cleanup stops the stub and deletes the
 * descriptor files plus any files new since the snapshot. It runs on an exception, after the try
 * block, and from a JVM shutdown hook.
 */
package `in`.ralraro.grpc.application.command

import application.findRandomFreePort
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.exitWithMessage
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.specification.GrpcSpecification
import `in`.ralraro.grpc.stub.GrpcStub
import `in`.ralraro.grpc.utils.consoleErrPrintlnWithTag
import `in`.ralraro.grpc.utils.consoleLogEndOfTheTest
import `in`.ralraro.grpc.utils.consoleLogStartOfTheTest
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.newLine
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    mixinStandardHelpOptions = true,
    description = ["Check backward compatibility of a grpc specification"]
)
class BackwardCompatibilityCheckCommand : Callable<Unit> {

    @CommandLine.Option(
        names = ["--new-spec"],
        description = ["New specification file path"],
        required = true
    )
    lateinit var newSpec: String

    @CommandLine.Option(
        names = ["--old-spec"],
        description = ["Old specification file path"],
        required = true
    )
    lateinit var oldSpec: String

    @CommandLine.Option(
        names = ["--import-path"],
        description = ["File path of imported protos"],
        required = false
    )
    var importPath: String = ""

    private lateinit var stub: GrpcStub
    private val savedProtoFiles: MutableList<File> = mutableListOf()
    /**
     * Canonical paths present before the run. If the listing fails this stays null, and
     * deleteNewFiles then deletes nothing, because the null check never equals false.
     */
    private var filesBeforeRun: List<String>? = null
    /**
     * Set only after all scenarios have run; reportVerdict prints it.
     */
    private var checkCount: Int = 0

    override fun call() {
        try {
            // Taken before any resources are extracted, so that extracted and generated files
            // count as new and get cleaned up.
            filesBeforeRun = File(".").canonicalFile.listFiles()?.map { it.canonicalPath }

            val codeSource = this::class.java.protectionDomain.codeSource.location
            val (savedFile, savedProtoImports) = saveProtoResourcesFromJarInCurrentWorkingDir(codeSource)

            savedProtoFiles.addAll(savedProtoImports)

            // The same free port is published as both STUB_PORT and PORT.
            val freePort = findRandomFreePort()
            System.setProperty("STUB_PORT", freePort.toString())
            System.setProperty("PORT", freePort.toString())
            System.setProperty("HOST", "0.0.0.0")
            // The user path and the extracted directory are comma-joined; with the default empty
            // importPath this gives ",<dir>".
            System.setProperty("IMPORT_PATHS", importPath + "," + savedFile.path)

            // Only the new spec is served; the old spec supplies the scenarios.
            stub = GrpcStub(listOf(newSpec))

            // exitProcess(0) in reportVerdict skips the cleanup after the try block, so on a pass
            // this hook does the stopping and deleting.
            registerShutdownHook()

            stub.start()
            val scenariosPassed = allScenariosPassed()
            stub.stop()

            reportVerdict(scenariosPassed)

        } catch (e: Throwable) {
            consoleLog(StringLog("Shutting down gRPC stub server"))

            // Failures are swallowed so cleanup continues and the original exception is rethrown.
            // This includes the stub being uninitialised when the error came before the stub was
            // built.
            try { stub.stop() } catch (e: Throwable) { }

            File(toDescriptorFileName(oldSpec)).delete()
            File(toDescriptorFileName(newSpec)).delete()

            deleteNewFiles()

            throw e
        }

        consoleLog(StringLog("Shutting down gRPC stub server"))

        try { stub.stop() } catch (e: Throwable) { }

        File(toDescriptorFileName(oldSpec)).delete()
        File(toDescriptorFileName(newSpec)).delete()

        deleteNewFiles()
    }

    private fun reportVerdict(scenariosPassed: Boolean) {
        logger.log("\n\n")
        consoleLogWithTag("Checks Run: ${this.checkCount}")

        if (scenariosPassed) {
            consoleLogWithTag("Verdict: PASS, all changes were backward compatible\n")
            logger.log("-".repeat(63))
            logger.log("Process exited with status code 0")

            exitProcess(0)
        } else {
            consoleErrPrintlnWithTag("Verdict: FAIL, backward incompatible changes were found")

            logger.log("-".repeat(67))
            exitWithMessage("Process exited with status code 1")
        }
    }

    private fun allScenariosPassed(): Boolean {
        val oldSpecDescriptor = toDescriptorFileName(oldSpec)

        // The old spec is compiled into a descriptor set named from its base name, e.g.
        // "specs/orders.proto" becomes "orders.pb".
        createTempDescriptorSetFileUsingProtoc(File(oldSpec).path, oldSpecDescriptor)

        val feature = GrpcSpecification.from(File(oldSpec), oldSpecDescriptor).toFeature()

        // Each scenario may expand to several, and the lists are flattened into one run order.
        val scenarios = feature.scenarios.flatMap { it.newBasedOn() }

        // Scenarios run one after another, and every scenario runs even after a failure. A failing
        // result's report is printed before its result line.
        val results = scenarios.map { scenario ->
            consoleLogStartOfTheTest(scenario.scenarioName)

            val result = scenario.execute()
            val resultName = if (result.isSuccess()) "PASSED" else "FAILED"

            if (!result.isSuccess()) {
                consoleLog(result.reportString())
                consoleLog(newLine)
            }

            consoleLogWithTag("Result: $resultName")
            consoleLogEndOfTheTest()

            result
        }

        checkCount = scenarios.size

        // An empty scenario list yields true, giving PASS with "Checks Run: 0".
        return results.all { it.isSuccess() }
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    consoleLog(StringLog("Shutting down gRPC stub server"))
                    stub.stop()
                    deleteNewFiles()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }

    // Removes files in the working directory that were not present before the run
    private fun deleteNewFiles() {
        // Only top-level entries are compared; a new entry is removed with everything beneath it.
        File(".").listFiles()?.forEach { file ->
            if (filesBeforeRun?.contains(file.canonicalPath) == false) {
                deleteDirectoryRecursively(file)
            }
        }
    }

    /**
     * Old and new specs with the same base name map to the same .pb file.
     */
    private fun toDescriptorFileName(name: String): String {
        return File(name).nameWithoutExtension + ".pb"
    }
}
