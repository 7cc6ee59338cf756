/*
 * Tagged console logging that frames each test, the shape of an error response, and conversion of
 * Value trees to plain maps, lists and scalars. Also reads the test contracts from the config
 * file, and the protoc import folders from the IMPORT_PATHS system property. IMPORT_PATHS is
 * comma-separated: setImportPath appends to what getImportPaths reads, and the temp-folder setup
 * overwrites it.
 */
package `in`.ralraro.grpc.utils

import com.fasterxml.jackson.module.kotlin.readValue
import `in`.ralraro.core.configFileName
import `in`.ralraro.core.log.NewLineLogMessage
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.core.utilities.ContractPathData
import `in`.ralraro.core.utilities.contractFilePathsFrom
import `in`.ralraro.core.utilities.objectMapper
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.JSONArrayValue
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.core.value.Value

private const val TAG = "[ralraro-grpc]"

val newLine: String = System.lineSeparator()

fun consoleLogWithTag(msg: String) = consoleLog("$TAG $msg")

/**
 * Goes straight to stderr, so unlike consoleLogWithTag the line is not kept by LogTail.
 */
fun consoleErrPrintlnWithTag(msg: String) = System.err.println("$TAG $msg")

fun consoleLogStartOfTheTest(testName: String) {
    consoleLog(NewLineLogMessage)
    consoleLogWithTag("Test: $testName")
}

fun consoleLogEndOfTheTest() = consoleLog("-".repeat(63))

/**
 * The key of an optional field: "name" gives "name?".
 */
fun String.toOptional() = "$this?"

/**
 * The shape of an error response: {"errorCode": 5, "errorMessage": "..."}.
 */
fun getErrorResponsePattern(codePattern: Pattern = NumberPattern()) =
    JSONObjectPattern(mapOf("errorCode" to codePattern, "errorMessage" to StringPattern()))

/**
 * Recursively unwraps values into Map, List, String, Number and Boolean; any other Value kind
 * falls back to its JSON text.
 */
fun getNativeValue(value: Value): Any = when (value) {
    is JSONObjectValue -> value.jsonObject.mapValues { getNativeValue(it.value) }
    is JSONArrayValue -> value.list.map { getNativeValue(it) }
    is StringValue -> value.string
    is NumberValue -> value.number
    is BooleanValue -> value.booleanValue
    else -> value.toString()
}

/**
 * Parses JSON text with the shared Jackson mapper; nested objects come back as maps and lists.
 */
fun String.toMap(): Map<String, Any?> = objectMapper.readValue(this)

/**
 * The .proto test contracts of ralraro.json.
 */
fun getTestSpecPathsFromConfig(): List<ContractPathData> =
    contractFilePathsFrom(configFileName, ".ralraro") { it.testContracts }.filter { it.path.endsWith(".proto") }

/**
 * The folders of the comma-separated IMPORT_PATHS that protoc searches for imports.
 */
fun getImportPaths() = System.getProperty("IMPORT_PATHS").orEmpty().split(",").filter { it.isNotBlank() }

/**
 * Appends to the current list and drops blanks, so an unset IMPORT_PATHS plus "protos" gives
 * "protos" with no leading comma.
 */
fun setImportPath(path: String) {
    System.setProperty("IMPORT_PATHS", (getImportPaths() + path).filter { it.isNotBlank() }.joinToString(","))
}
