/*
 * Implements the picocli "stub" command, which copies the .proto entries bundled in the running
 * jar into the working directory and points the IMPORT_PATHS system property there. It then
 * resolves contract paths (from the config file when none are set), keeps only the .proto ones,
 * and starts a GrpcStub. A StubServerWatcher then watches those paths plus the data directories
 * and calls restartStubServer on each change, which stops the held grpcStub and builds a new one.
 * All cleanup compares the working directory against initialFilePaths, a snapshot taken at the
 * start of call().
 */
package `in`.ralraro.grpc.application.command

import application.findRandomFreePort
import application.portIsInUse
import `in`.ralraro.core.getConfigFileName
import `in`.ralraro.core.log.LogTail
import `in`.ralraro.core.log.NewLineLogMessage
import `in`.ralraro.core.log.StringLog
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.log.logger
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.core.utilities.StubServerWatcher
import `in`.ralraro.core.utilities.contractFilePathsFrom
import `in`.ralraro.core.utilities.exitWithMessage
import `in`.ralraro.grpc.stub.GrpcStub
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(name = "stub", mixinStandardHelpOptions = true, description = ["Start a stub server using gRPC specifications"])
class StubCommand : Callable<Unit> {
    /**
     * After the filter in call(), this holds only .proto paths, and these are what the watcher
     * observes.
     */
    private var contractPaths: List<String> = mutableListOf()
    private var configFileName: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host for the gRPC stub"], defaultValue = "0.0.0.0")
    lateinit var host: String

    /**
     * Picocli fills in 9000 when the option is absent, and startStubServer only swaps that exact
     * value for a free port.
     */
    @CommandLine.Option(names = ["--port"], description = ["Port for the gRPC stub"], defaultValue = "9000")
    var port:Int = 0

    @CommandLine.Option(names = ["--data"], required = false, description = ["Directory in which expectations may be found"])
    var dataDirs: List<String> = mutableListOf()

    private var configFilePath: String? = null

    /**
     * Holds the running server. It is set only after a successful start and cleared after a stop,
     * so restart and the shutdown hook skip stop() when nothing is running.
     */
    private var grpcStub: GrpcStub? = null

    /**
     * Holds the canonical paths present before any proto was copied. While it is null,
     * cleanUpTempFiles deletes nothing because `null == false` is false.
     */
    private var initialFilePaths: List<String>? = null
    private val savedProtoFiles: MutableList<File> = mutableListOf()

    override fun call() {
        try {
            // The hook is registered first, so files copied after this point are removed even when
            // the process is interrupted with Ctrl+C.
            registerShutdownHook()
            val workingDirectoryHandle = File(".").canonicalFile
            // The snapshot is taken before copying, so every copied proto counts as new and is
            // eligible for deletion.
            initialFilePaths = workingDirectoryHandle.listFiles()?.toList()?.map { file -> file.canonicalPath }
            // This is the jar this class was loaded from; getProtoResourcesFromJar opens it as a
            // JarFile.
            val jarPath = this::class.java.protectionDomain.codeSource.location
            val (outputDirPath, savedProtoResources) = saveProtoResourcesFromJarInCurrentWorkingDir(jarPath)
            savedProtoFiles.addAll(savedProtoResources)
            // The working directory is the root the jar's proto paths were copied under, so proto
            // imports resolve relative to it.
            System.setProperty("IMPORT_PATHS", outputDirPath.path)

            val allContractsData: List<ContractPathData>
            if (contractPaths.isEmpty()) {
                logger.debug("No contractPaths specified. Using configuration file named $configFileName")
                configFilePath = File(getConfigFileName()).canonicalPath
                allContractsData = contractFilePathsFrom(getConfigFileName(), ".ralraro"){ source -> source.stubContracts }
            } else {
                allContractsData = contractPaths.map { ContractPathData("", it) }
            }

            // Non-proto entries are dropped; for example, [a.proto, b.yaml] becomes [a.proto].
            val protoFiles = allContractsData.filter { it.path.endsWith(".proto") }
            contractPaths = protoFiles.map { it.path }
            if (contractPaths.isEmpty()) {
                exitWithMessage("Load Error -\nNo gRPC specification found at the following provided paths:\n${allContractsData.map { it.path }}")
            }

            startStubServer()
            // Any change under the contracts or data directories restarts the whole server rather
            // than reloading part of it.
            StubServerWatcher(contractPaths + dataDirs).also { watcher ->
                watcher.watchForChanges {
                    restartStubServer()
                }
            }
        } catch (e: Throwable) {
            // Any failure, including one at startup, is logged here; cleanup then runs and the
            // process exits with status 1.
            consoleLog(e)
        } finally {
            cleanUpTempFiles()
        }
        // Reached only after an error, since watching for changes never returns.
        exitProcess(1)
    }

    private fun startStubServer() {
        // Only the default port is replaced. If 9000 is busy, a random free port is used; if a
        // busy port such as 9100 was given explicitly, it is kept and start() runs on it.
        if (port == 9000 && portIsInUse(host, port)) {
            port = findRandomFreePort()
        }
        consoleLog(StringLog("gRPC Starting the server on port $port"))
        val grpcStub : GrpcStub = GrpcStub.createGrpcStub(port)
        // The copied protos are removed once the stub has been created and before it starts; .pb
        // files stay.
        cleanUpTempFiles()
        grpcStub.start()
        consoleLog(NewLineLogMessage)
        consoleLog(StringLog("gRPC Stub server is running on http://${host}:$port. Ctrl + C to stop."))
        LogTail.storeSnapshot()
        // Assigned after start() returns, so a failed start leaves the field null instead of
        // pointing at a server that never ran.
        this.grpcStub = grpcStub
    }

    /**
     * Stop and start are caught separately, so a failed stop still attempts a start, and errors
     * are logged instead of propagating into the watcher callback.
     */
    private fun restartStubServer() {
        consoleLog(StringLog("Stopping gRPC servers..."))
        try {
            grpcStub?.stop()
            grpcStub = null
            consoleLog(StringLog("Stopped."))
        } catch (e: Throwable) {
            consoleLog(e, "Error gRPC stopping server")
        }

        try {
            startStubServer()
        } catch (e: Throwable) {
            consoleLog(e, "Error gRPC starting server")
        }
    }

    /**
     * The hook runs on every JVM shutdown, including exitProcess(1) and Ctrl+C. It cleans the
     * files first and then stops the server.
     */
    private fun registerShutdownHook() = Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    cleanUpTempFiles()
                    consoleLog(StringLog("Shutting down gRPC stub servers"))
                    grpcStub?.stop()
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that was cleared when the exception was caught.
                    currentThread().interrupt()
                }
            }
        })

    // Deletes entries created in the working directory since startup, keeping .pb descriptor files
    private fun cleanUpTempFiles() {
        // Only entries directly in the working directory are checked. A copied folder such as
        // google/ is removed with its whole subtree, a copied a.proto is deleted, and a new a.pb
        // is kept.
        File(".").listFiles()?.forEach { file ->
            if (initialFilePaths?.contains(file.canonicalPath) == false && !file.name.endsWith(".pb")) {
                deleteDirectoryRecursively(file)
            }
        }
    }
}
