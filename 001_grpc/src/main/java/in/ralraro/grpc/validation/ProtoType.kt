/*
 * Maps supported protobuf scalar types to their proto keyword names.
 */
package `in`.ralraro.grpc.validation

enum class ProtoType(val value: String) {
    STRING("string"),
    INT32("int32"),
    DOUBLE("double"),
    BOOL("bool");
}
