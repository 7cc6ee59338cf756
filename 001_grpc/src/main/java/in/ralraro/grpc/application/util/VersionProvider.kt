/*
 * Supplies picocli with a version string, read from the version.properties resource found through
 * the command class's class loader.
 */
package `in`.ralraro.grpc.application.util

import `in`.ralraro.grpc.application.command.RalraroGrpcCommand
import picocli.CommandLine
import java.util.Properties

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String?> {
        val properties = Properties()
        RalraroGrpcCommand::class.java.classLoader.getResourceAsStream("version.properties")
            .use { stream -> properties.load(stream) }
        val property: String = properties.getProperty("version")
        // Picocli prints each array element as one line of version output.
        return arrayOf(property)
    }
}
