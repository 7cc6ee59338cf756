/*
 * Record tying an example name, value and type to a method name.
 */
package `in`.ralraro.grpc.pattern

data class MessagePatternExample(
    val fullMethodName: String,
    val exampleValue: String,
    val exampleType: ExampleType,
    val exampleName: String,
)
