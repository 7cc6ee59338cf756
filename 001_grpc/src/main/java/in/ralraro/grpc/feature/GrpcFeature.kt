/*
 * The scenarios of one specification, as toFeature returns them.
 */
package `in`.ralraro.grpc.feature

import `in`.ralraro.grpc.scenario.GrpcScenario

data class GrpcFeature(val scenarios: List<GrpcScenario>)
