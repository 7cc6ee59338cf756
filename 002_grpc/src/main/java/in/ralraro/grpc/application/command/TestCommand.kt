/*
 * Runs contract tests from the configured gRPC specs against a server at the given host and port,
 * then prints an RPC coverage report and a pass/fail summary and exits with 0 or 1. execute
 * publishes HOST, PORT and EXAMPLES_DIR as system properties, has protoc build a descriptor set
 * for each spec, then loads the scenarios and runs them one by one. The descriptor files it writes
 * are recorded in generatedDescriptorFiles. The shutdown hook, which each exitProcess call
 * triggers, deletes them along with the temporary proto directory.
 */
package `in`.ralraro.grpc.application.command

import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.grpc.application.command.utils.deleteTempProtoFilesDir
import `in`.ralraro.grpc.application.command.utils.saveProtoResourcesFromJarInTempProtoFilesDir
import `in`.ralraro.grpc.junit.RalraroGrpcContractTest
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.report.GrpcCoverageReport
import `in`.ralraro.grpc.report.RPCCoverage
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.getTestSpecPathsFromConfig
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import picocli.CommandLine
import picocli.CommandLine.Option

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test against a grpc server"]
)
class TestCommand : Callable<Unit> {
    @Option(
        names = ["--host"],
        description = ["The host to bind to, e.g. localhost or some locally bound IP"],
        defaultValue = "localhost"
    )
    lateinit var host: String

    @Option(
        names = ["--port"],
        required = true,
        description = ["The port to bind to"]
    )
    var port: Int = 0

    @Option(
        names = ["--examples-dir"],
        required = false,
        description = ["Directory in which examples may be found"]
    )
    var examplesDir: String = ""

    private val generatedDescriptorFiles = mutableListOf<File>()
    /**
     * Each scenario's coverage is merged into this list through RPCCoverage.merge, and the list is
     * printed once after all scenarios have run.
     */
    private val coverageReports = mutableListOf<RPCCoverage>()

    fun execute() {
        try {
            registerCleanupHook()
            saveProtoResourcesFromJarInTempProtoFilesDir()
            System.setProperty("HOST", host)
            System.setProperty("PORT", port.toString())
            // Set even when --examples-dir is omitted, in which case it holds the empty default.
            System.setProperty("EXAMPLES_DIR", examplesDir)
            val specs = getTestSpecPathsFromConfig()
            // The descriptor sets are generated before scenarios are loaded from the same specs.
            generateDescriptorSets(specs)
            val scenarios = RalraroGrpcContractTest.getScenariosFrom(specs)
            val totalTests = scenarios.size
            var successfulTests = 0
            var failedTests = 0

            scenarios.forEachIndexed { index, scenario ->
                val (result, message) = RalraroGrpcContractTest.runTest(scenario, index, reportEnabled = true)
                // Each scenario contributes one RPCCoverage entry, made of its method name, its
                // result message and its expected status code.
                val coverage = RPCCoverage(
                    method = scenario.fullMethodName,
                    messages = listOf(message),
                    statusCodes = listOf(scenario.expectedStatusCode)
                )
                RPCCoverage.merge(coverageReports, coverage)
                // Each scenario increments exactly one counter, so passed plus failed equals
                // totalTests; with no scenarios all three are 0 and the run exits 0.
                if (result.isSuccess()) successfulTests += 1
                if (result.isSuccess().not()) failedTests += 1
            }

            GrpcCoverageReport(coverageReports).print()

            consoleLogWithTag(
                """
                Total Tests Run: $totalTests
                Passed Tests: $successfulTests
                Failed Tests: $failedTests
            """.trimIndent()
            )

            // Exits 1 if any test failed, otherwise 0. An error thrown before this point is logged
            // and exits 1 too.
            if (failedTests > 0) {
                exitProcess(1)
            }
            exitProcess(0)
        } catch (e: Throwable) {
            consoleLog(e)
            exitProcess(1)
        }
    }

    private fun registerCleanupHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    generatedDescriptorFiles.forEach { it.delete() }
                    deleteTempProtoFilesDir()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }

    private fun generateDescriptorSets(specs: List<ContractPathData>) {
        specs.forEach { spec ->
            val descriptorFilePath = File(spec.path).nameWithoutExtension + ".pb"
            createTempDescriptorSetFileUsingProtoc(spec.path, descriptorFilePath)
            // Recorded only after protoc returns, so a file whose creation throws is not tracked
            // for deletion.
            generatedDescriptorFiles.add(File(descriptorFilePath))
        }
    }

    override fun call() {
        execute()
    }
}
