/*
 * Extracts the .proto entries bundled in the running jar into the working directory, keeping their
 * folder paths, and deletes files or folders recursively.
 * saveProtoResourcesFromJarInCurrentWorkingDir lists the entries via getProtoResourcesFromJar,
 * confirms each through the system class loader, and copies it with saveResourceToWorkingDir. A
 * missing or unsaved entry goes to exitWithMessage.
 */
package `in`.ralraro.grpc.application.command

import `in`.ralraro.core.utilities.exitWithMessage
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.jar.JarFile

/**
 * Returns the working directory, which callers use as the import root, together with the files
 * written.
 */
fun saveProtoResourcesFromJarInCurrentWorkingDir(jarPath: URL): Pair<File, List<File>> {
    val outputDirPath = File(System.getProperty("user.dir"))
    val savedProtoResources = mutableListOf<File>()
    // Entries are read back by name through the system class loader rather than from the JarFile,
    // so each must also be visible there.
    getProtoResourcesFromJar(jarPath).forEach { protoResourcePath ->
        if (ClassLoader.getSystemClassLoader()
                .getResource(protoResourcePath) != null
        ) {
            val savedFile = saveResourceToWorkingDir(protoResourcePath, outputDirPath)
            if(savedFile != null) {
                savedProtoResources.add(savedFile)
            }else{
                exitWithMessage("Failed to save the proto dependency: $protoResourcePath")
            }
        } else {
            exitWithMessage("Proto dependency not found: $protoResourcePath")
        }
    }
    return outputDirPath to savedProtoResources
}

fun getProtoResourcesFromJar(jarPath: URL): List<String> {
    val protoDependencies = mutableListOf<String>()
    // The URL must name a jar file on disk, because it is converted to a File and opened with
    // JarFile.
    val jarFile = JarFile(File(jarPath.toURI()))
    val jarEntries = jarFile.entries()

    while (jarEntries.hasMoreElements()) {
        val entry = jarEntries.nextElement()
        val entryName = entry.name

        // Entry names keep their folder prefix, such as google/protobuf/empty.proto.
        if (entryName.endsWith(".proto") && !entry.isDirectory) {
            protoDependencies.add(entryName)
        }
    }

    jarFile.close()
    return protoDependencies
}

fun saveResourceToWorkingDir(resourcePath: String, currentWorkingDirectory: File): File? {
    val inputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resourcePath) ?: exitWithMessage("Proto dependency not found: $resourcePath")

    // The resource path stays relative; for example, google/protobuf/empty.proto lands at
    // ./google/protobuf/empty.proto after mkdirs creates google/protobuf.
    val outputFile = File(currentWorkingDirectory, resourcePath)
    outputFile.parentFile.mkdirs()

    // A same-named file already present is overwritten, and use closes the stream.
    inputStream.use { input ->
        Files.copy(input, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    return outputFile
}

/**
 * Children are deleted before their parent because File.delete fails on a non-empty directory; a
 * path that does not exist is ignored.
 */
fun deleteDirectoryRecursively(directory: File) {
    if (directory.exists()) {
        if (directory.isDirectory) {
            directory.listFiles()?.forEach { file ->
                deleteDirectoryRecursively(file)
            }
        }
        directory.delete()
    }
}
