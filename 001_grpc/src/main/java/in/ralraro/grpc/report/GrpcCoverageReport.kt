package `in`.ralraro.grpc.report

import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.grpc.utils.consoleLogWithTag

class GrpcCoverageReport(private val coverages: List<RPCCoverage>) {
    /**
     * A line a method with the number of messages sent and the status codes covered, then the
     * messages.
     */
    fun print() {
        consoleLogWithTag("RPC Coverage")
        coverages.forEach { coverage ->
            consoleLog("${coverage.method}: ${coverage.messages.size} messages sent, status codes covered: ${coverage.statusCodes.joinToString()}")
            coverage.messages.forEach { consoleLog("    $it") }
        }
    }
}
