/*
 * Lists validation rule kinds, each paired with its lowercase string name, such as "max_len" or
 * "gte".
 */
package `in`.ralraro.grpc.validation

enum class ValidationRule(val value: String) {
    REQUIRED("required"),
    MAX_LEN("max_len"),
    MIN_LEN("min_len"),
    PATTERN("pattern"),
    EMAIL("email"),
    GTE("gte"),
    GT("gt"),
    LTE("lte"),
    LT("lt"),
    CONST("const");
}
