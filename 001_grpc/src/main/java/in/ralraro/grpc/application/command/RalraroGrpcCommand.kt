/*
 * Defines the root picocli command that groups the stub, backward compatibility and test
 * subcommands. main runs it with the given arguments and exits with picocli's returned status
 * code.
 */
package `in`.ralraro.grpc.application.command

import `in`.ralraro.grpc.application.util.VersionProvider
import picocli.CommandLine
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(
    name = "ralraro-grpc",
    mixinStandardHelpOptions = true,
    subcommands = [
        StubCommand::class,
        BackwardCompatibilityCheckCommand::class,
        TestCommand::class
    ],
    versionProvider = VersionProvider::class,
    description = ["Ralraro gRPC command-line support"]
)
class RalraroGrpcCommand : Callable<Unit> {
    /**
     * Runs only when no subcommand is given, and does nothing.
     */
    override fun call() {
    }
}

fun main(args: Array<String>) {
    exitProcess(CommandLine(RalraroGrpcCommand()).execute(*args))
}
