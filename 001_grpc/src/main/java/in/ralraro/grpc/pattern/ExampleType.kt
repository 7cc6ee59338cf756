/*
 * Names the two example kinds: one for requests, one for responses.
 */
package `in`.ralraro.grpc.pattern

enum class ExampleType {
    REQUEST_EXAMPLE,
    RESPONSE_EXAMPLE,
}
