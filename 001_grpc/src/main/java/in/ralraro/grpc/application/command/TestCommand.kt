/*
 * Implements the picocli "test" command, which copies the jar's protos into the working directory
 * and exports the host, port, examples directory and import root as system properties. It then
 * reads test spec paths from the config and runs protoc once per contract to produce a .pb
 * descriptor set. From those contracts it builds scenarios, removes the copied files, and runs
 * each scenario in order. Finally it prints totals and exits with 0 or 1. cleanUpTempFiles keeps
 * .pb files, so descriptorFiles tracks the generated ones for explicit deletion in the finally
 * block and the shutdown hook.
 */
package `in`.ralraro.grpc.application.command

import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.grpc.junit.RalraroGrpcContractTest
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.getTestSpecPathsFromConfig
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract test against a grpc server"])
class TestCommand : Callable<Unit> {
    @CommandLine.Option(names = ["--host"], description = ["The host to bind to, e.g. localhost or some locally bound IP"], defaultValue = "localhost")
    lateinit var host: String

    /**
     * This option is required, so picocli rejects a run without it before call() starts.
     */
    @CommandLine.Option(names = ["--port"], required = true, description = ["The port to bind to"])
    var port:Int = 0

    /**
     * When the option is absent, an empty string is exported as EXAMPLES_DIR.
     */
    @CommandLine.Option(names = ["--examples-dir"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String = ""

    private val savedProtoFiles: MutableList<File> = mutableListOf()
    /**
     * These are the descriptor sets generated by this run; they are deleted by path because
     * cleanUpTempFiles skips .pb files.
     */
    private val descriptorFiles: MutableList<File> = mutableListOf()

    private var initialFilePaths: List<String>? = null

    override fun call() {
        try {
            registerShutdownHook()
            val workingDirectoryHandle = File(".").canonicalFile
            initialFilePaths = workingDirectoryHandle.listFiles()?.toList()?.map{ file -> file.canonicalPath }
            val jarPath = this::class.java.protectionDomain.codeSource.location
            val (outputDirPath, savedProtoResources) = saveProtoResourcesFromJarInCurrentWorkingDir(jarPath)
            savedProtoFiles.addAll(savedProtoResources)
            // These properties are set before the config is read and before scenarios are built,
            // so any code reading them in this process sees the command-line values.
            System.setProperty("HOST", host)
            System.setProperty("PORT", port.toString())
            System.setProperty("EXAMPLES_DIR", examplesDir)
            System.setProperty("IMPORT_PATHS", outputDirPath.path)

            val contractPaths = getTestSpecPathsFromConfig()
            // Descriptors are generated before scenarios are built from the same contract list.
            createDescriptorSets(contractPaths)

            val tests = RalraroGrpcContractTest.getScenariosFrom(contractPaths)
            // The copied protos are removed once the scenarios exist, before any test runs.
            cleanUpTempFiles()

            val total = tests.size
            var passed = 0
            var failed = 0

            for ((i, scenario) in tests.withIndex()) {
                val result = RalraroGrpcContractTest.runTest(scenario, i, false)

                // Each result adds to exactly one counter, so passed plus failed always equals
                // total.
                if(result.isSuccess()) passed++
                if(!result.isSuccess()) failed++
            }

            consoleLogWithTag(
                """
                Total Tests Run: $total
                Passed Tests: $passed
                Failed Tests: $failed
            """.trimIndent()
            )

            // Any failure yields exit code 1; for example, five tests with one failure exit with
            // 1. exitProcess does not return, so the finally block is skipped on this path and the
            // shutdown hook performs the same deletion.
            if(failed > 0) exitProcess(1)

            exitProcess(0)
        } catch (e: Throwable) {
            consoleLog(e)
        } finally {
            // The .pb files are deleted explicitly because cleanUpTempFiles keeps them.
            descriptorFiles.forEach { file -> file.delete() }
            cleanUpTempFiles()
        }
        // Reached only after an error, since every other path ends in exitProcess.
        exitProcess(1)

    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    descriptorFiles.forEach { file ->
                        file.delete()
                    }
                    cleanUpTempFiles()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }

    // Deletes entries created in the working directory since startup, keeping .pb descriptor files
    private fun cleanUpTempFiles() {
        File(".").listFiles()?.forEach { file ->
            if (initialFilePaths?.contains(file.canonicalPath) == false && !file.name.endsWith(".pb")) {
                deleteDirectoryRecursively(file)
            }
        }
    }

    private fun createDescriptorSets(list: List<ContractPathData>) {
        for (data in list) {
            val outputPathPbFile = "${File(data.path).nameWithoutExtension}.pb"
            createTempDescriptorSetFileUsingProtoc(data.path, outputPathPbFile)
            descriptorFiles.add(File(outputPathPbFile))
        }
    }
}
