package `in`.ralraro.grpc.application.command.utils

import `in`.ralraro.grpc.application.command.RalraroGrpcCommand
import `in`.ralraro.grpc.application.command.deleteDirectoryRecursively
import `in`.ralraro.grpc.application.command.getProtoResourcesFromJar
import `in`.ralraro.grpc.application.command.saveResourceToWorkingDir
import java.io.File
import java.nio.file.Files

private var tempProtoFilesDir: File? = null

/**
 * Copies every .proto entry of the running jar, such as validate/validate.proto, into a temporary
 * folder and makes that folder the IMPORT_PATHS that protoc searches.
 */
fun saveProtoResourcesFromJarInTempProtoFilesDir() {
    val outputDir = Files.createTempDirectory("ralraro-protos").toFile()
    tempProtoFilesDir = outputDir
    val jarPath = RalraroGrpcCommand::class.java.protectionDomain.codeSource.location
    getProtoResourcesFromJar(jarPath).forEach { saveResourceToWorkingDir(it, outputDir) }
    System.setProperty("IMPORT_PATHS", outputDir.path)
}

fun deleteTempProtoFilesDir() {
    tempProtoFilesDir?.let { deleteDirectoryRecursively(it) }
}
