package `in`.ralraro.grpc.models

/**
 * A value changed to break one rule, and what was changed.
 */
data class Mutated<T>(val value: T, val mutationDetail: String)
