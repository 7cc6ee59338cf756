/*
 * Provides a concrete implementation of RalraroGrpcContractTest that adds no members.
 */
package `in`.ralraro.grpc.junit

class RalraroGrpcContractTestImpl : RalraroGrpcContractTest
