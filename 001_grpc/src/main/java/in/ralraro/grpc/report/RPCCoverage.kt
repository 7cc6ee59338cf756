package `in`.ralraro.grpc.report

import io.grpc.Status

/**
 * The messages sent to one method and the status codes its tests expect.
 */
data class RPCCoverage(val method: String, val messages: List<String>, val statusCodes: List<Status.Code>) {
    companion object {
        /**
         * Adds the coverage to the entry of its method, so the list keeps one entry a method.
         */
        fun merge(coverages: MutableList<RPCCoverage>, coverage: RPCCoverage) {
            val index = coverages.indexOfFirst { it.method == coverage.method }
            if (index == -1) {
                coverages.add(coverage)
                return
            }
            val existing = coverages[index]
            coverages[index] = existing.copy(
                messages = existing.messages + coverage.messages,
                statusCodes = (existing.statusCodes + coverage.statusCodes).distinct()
            )
        }
    }
}
