/*
 * Runs a gRPC stub server from the .proto contracts it resolves, and restarts it whenever a
 * watched contract or data directory changes. execute resolves the spec paths, keeps only .proto
 * files, starts the server and then hands restartServer to StubServerWatcher as its change
 * callback. startServer, restartServer and the shutdown hook share two pieces of state. The first
 * is port, which the first start may replace with a free port. The second is stubServer, which
 * holds the running instance so that restart and shutdown can stop it.
 */
package `in`.ralraro.grpc.application.command

import application.findRandomFreePort
import application.portIsInUse
import `in`.ralraro.core.configFileName as configFileNameFromConfig
import `in`.ralraro.core.log.LogTail
import `in`.ralraro.core.log.NewLineLogMessage
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.core.utilities.ContractSource
import `in`.ralraro.core.utilities.StubServerWatcher
import `in`.ralraro.core.utilities.contractFilePathsFrom
import `in`.ralraro.core.utilities.exitWithMessage
import `in`.ralraro.grpc.application.command.utils.deleteTempProtoFilesDir
import `in`.ralraro.grpc.application.command.utils.saveProtoResourcesFromJarInTempProtoFilesDir
import `in`.ralraro.grpc.stub.GrpcStub
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import picocli.CommandLine
import picocli.CommandLine.Option

@CommandLine.Command(
    name = "stub",
    mixinStandardHelpOptions = true,
    description = ["Start a stub server using gRPC specifications"]
)
class StubCommand : Callable<Unit> {
    /**
     * Replaced in execute by the filtered .proto paths, which then become the paths that are
     * watched.
     */
    private var contractPaths: List<String> = mutableListOf()
    private var configFileName: String? = null

    @Option(names = ["--host"], description = ["Host for the gRPC stub"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @Option(names = ["--port"], description = ["Port for the gRPC stub"], defaultValue = "9000")
    var port: Int = 0

    @Option(
        names = ["--data"],
        required = false,
        description = ["Directory in which expectations may be found"]
    )
    var dataDirs: List<String> = mutableListOf()

    private var canonicalConfigPath: String? = null

    private var stubServer: GrpcStub? = null

    fun execute() {
        try {
            registerShutdownHook()
            saveProtoResourcesFromJarInTempProtoFilesDir()
            // Examples are read from the first --data directory, else from beside each spec.
            dataDirs.firstOrNull()?.let { System.setProperty("EXAMPLES_DIR", it) }

            // When contractPaths is empty, paths come from the config file through
            // contractFilePathsFrom, which uses stubContractsOf to pick each source's stub
            // contracts; otherwise each path is wrapped with an empty first argument.
            val specs: List<ContractPathData> = if (contractPaths.isEmpty()) {
                logger.debug(
                    "No contractPaths specified. Using configuration file named $configFileNameFromConfig"
                )
                canonicalConfigPath = File(configFileNameFromConfig).canonicalPath
                contractFilePathsFrom(configFileNameFromConfig, ".ralraro", ::stubContractsOf)
            } else {
                contractPaths.map {
                    ContractPathData("", it)
                }
            }

            // Only paths ending in .proto are kept, so [a.proto, b.yaml] leaves [a.proto]; the
            // message below lists every resolved path, not just the filtered ones.
            contractPaths = specs.filter { it.path.endsWith(".proto") }.map { it.path }

            if (contractPaths.isEmpty())
                exitWithMessage("Load Error -\nNo gRPC specification found at the following provided paths:\n${specs.map { it.path }}")

            startServer()
            val watcher = StubServerWatcher(contractPaths + dataDirs)
            watcher.watchForChanges { restartServer() }
        } catch (e: Throwable) {
            consoleLog(e)
            exitProcess(1)
        }
    }

    private fun startServer() {
        // Fall back to a free port only when the default port is already taken
        if (port == 9000 && portIsInUse(host, port)) {
            // port is overwritten, so later restarts see a value other than 9000 and reuse the
            // chosen port without rechecking it; if 9000 is taken, every restart binds to the same
            // free port.
            port = findRandomFreePort()
        }

        consoleLog(StringLog("gRPC Starting the server on port $port"))

        // Only the port reaches the stub; host is used just for the in-use check and the log
        // message.
        val server = GrpcStub.createGrpcStub(port)
        server.start()

        consoleLog(NewLineLogMessage)

        consoleLog(
            StringLog(
                "gRPC Stub server is running on http://$host:$port. Ctrl + C to stop."
            )
        )

        LogTail.storeSnapshot()

        // Assigned only after start returns, so a start that throws never stores its instance.
        stubServer = server
    }

    private fun restartServer() {
        consoleLog(StringLog("Stopping gRPC servers..."))

        // Stop and start sit in separate try blocks, so a failed stop still leads to a start
        // attempt, and errors are logged instead of being thrown back into the watcher callback.
        try {
            stubServer?.stop()
            stubServer = null
            consoleLog(StringLog("Stopped."))
        } catch (e: Throwable) {
            consoleLog(e, "Error gRPC stopping server")
        }

        try {
            startServer()
        } catch (e: Throwable) {
            consoleLog(e, "Error gRPC starting server")
        }
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    deleteTempProtoFilesDir()
                    consoleLog(StringLog("Shutting down gRPC stub servers"))
                    stubServer?.stop()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }

    companion object {
        private fun stubContractsOf(contractSource: ContractSource): List<String> {
            return contractSource.stubContracts
        }
    }

    override fun call() {
        execute()
    }
}
