package `in`.ralraro.grpc

import application.findRandomFreePort
import `in`.ralraro.grpc.application.command.saveResourceToWorkingDir
import `in`.ralraro.grpc.stub.GrpcStub
import `in`.ralraro.grpc.utils.setImportPath
import java.io.File
import java.nio.file.Files

fun specFile(path: String) = File(GrpcStub::class.java.getResource("/specs/$path")!!.toURI())

/**
 * Lets protoc find validate/validate.proto, as the commands do with the protos of the jar.
 */
fun importValidateProto() {
    val dir = Files.createTempDirectory("protos").toFile()
    saveResourceToWorkingDir("validate/validate.proto", dir)
    setImportPath(dir.path)
}

/**
 * Starts a stub of the specs on a free port; start returns once it listens.
 */
fun startStub(vararg specs: File): Pair<GrpcStub, Int> {
    val port = findRandomFreePort()
    System.setProperty("STUB_PORT", port.toString())
    return GrpcStub(specs.map { it.path }).apply { start() } to port
}

/**
 * Runs the packaged jar, or the given copy of it, in the folder and returns its exit code and output.
 */
fun runJar(workingDir: File, vararg args: String, jar: String = System.getProperty("ralraro.jar")): Pair<Int, String> {
    val process = ProcessBuilder(listOf("java", "-jar", jar) + args).directory(workingDir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
}
