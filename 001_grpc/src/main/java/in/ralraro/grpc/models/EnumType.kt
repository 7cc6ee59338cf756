package `in`.ralraro.grpc.models

/**
 * constants maps each constant's name to its number.
 */
data class EnumType(val name: String, val constants: Map<String, Int>)
