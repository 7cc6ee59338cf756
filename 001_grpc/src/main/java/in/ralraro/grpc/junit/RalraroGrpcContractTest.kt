package `in`.ralraro.grpc.junit

import `in`.ralraro.core.Result
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.grpc.application.command.utils.deleteTempProtoFilesDir
import `in`.ralraro.grpc.application.command.utils.saveProtoResourcesFromJarInTempProtoFilesDir
import `in`.ralraro.grpc.reflection.createTempDescriptorSetFileUsingProtoc
import `in`.ralraro.grpc.scenario.GrpcScenario
import `in`.ralraro.grpc.specification.GrpcSpecification
import `in`.ralraro.grpc.utils.consoleLogEndOfTheTest
import `in`.ralraro.grpc.utils.consoleLogStartOfTheTest
import `in`.ralraro.grpc.utils.consoleLogWithTag
import `in`.ralraro.grpc.utils.getTestSpecPathsFromConfig
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.io.File
import java.util.stream.Stream

/**
 * Runs the contract tests of ralraro.json's test contracts, one dynamic test a scenario, against
 * the server at the HOST and PORT system properties.
 */
interface RalraroGrpcContractTest {
    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        saveProtoResourcesFromJarInTempProtoFilesDir()
        val specs = getTestSpecPathsFromConfig()
        val descriptorFiles = try {
            specs.map { spec -> File(descriptorFileNameFor(spec)).also { createTempDescriptorSetFileUsingProtoc(spec.path, it.path) } }
        } finally {
            deleteTempProtoFilesDir()
        }

        return getScenariosFrom(specs).mapIndexed { index, scenario ->
            DynamicTest.dynamicTest(scenario.scenarioName) {
                val (result, _) = runTest(scenario, index, reportEnabled = false)
                assertTrue(result.isSuccess()) { result.reportString() }
            }
        }.stream().onClose { descriptorFiles.forEach { it.delete() } }
    }

    companion object {
        /**
         * Each spec's positive scenarios (newBasedOn) and negative ones (negativeBasedOn), read with
         * the descriptor set the commands write for it, such as order.pb for protos/order.proto.
         */
        fun getScenariosFrom(specs: List<ContractPathData>): List<GrpcScenario> = specs.flatMap { spec ->
            val scenarios = GrpcSpecification.from(File(spec.path), descriptorFileNameFor(spec)).toFeature().scenarios
            scenarios.flatMap { it.newBasedOn() } + scenarios.flatMap { it.negativeBasedOn() }.distinct()
        }

        /**
         * Sends the scenario's request and returns the result and the request sent.
         */
        fun runTest(scenario: GrpcScenario, index: Int, reportEnabled: Boolean): Pair<Result, String> {
            consoleLogStartOfTheTest("${index + 1}. ${scenario.scenarioName}")
            val (result, request, _) = scenario.execute()
            if (reportEnabled) {
                if (!result.isSuccess()) consoleLog(result.reportString())
                consoleLogWithTag("Result: ${if (result.isSuccess()) "PASSED" else "FAILED"}")
            }
            consoleLogEndOfTheTest()
            return result to request
        }

        private fun descriptorFileNameFor(spec: ContractPathData) = File(spec.path).nameWithoutExtension + ".pb"
    }
}
