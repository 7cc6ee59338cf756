package `in`.ralraro.core.utilities

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import `in`.ralraro.core.log.consoleLog
import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.value.BooleanValue
import `in`.ralraro.core.value.JSONArrayValue
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.core.value.NumberValue
import `in`.ralraro.core.value.StringValue
import `in`.ralraro.core.value.Value
import java.io.File
import kotlin.system.exitProcess

/**
 * One mapper for every read, since building one costs more than the reads themselves.
 */
internal val objectMapper = jacksonObjectMapper()

fun exitWithMessage(message: String): Nothing {
    consoleLog(message)
    exitProcess(1)
}

data class ContractPathData(val baseDir: String, val path: String)

/**
 * One entry of "sources" in ralraro.json: {"stub": [...], "test": [...]}.
 */
data class ContractSource(val stubContracts: List<String>, val testContracts: List<String>)

/**
 * The contracts that filterByPredicate selects from every source of the config file, as absolute
 * paths; relative paths are taken from the config file's folder. Only local sources are read, so
 * nothing is checked out into workingDirectory.
 */
fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    filterByPredicate: (ContractSource) -> List<String>
): List<ContractPathData> {
    val configDir = File(configFilePath).absoluteFile.parentFile
    val sources = objectMapper.readTree(File(configFilePath)).path("sources").map { source ->
        ContractSource(source.path("stub").map { it.asText() }, source.path("test").map { it.asText() })
    }
    return sources.flatMap(filterByPredicate).map { ContractPathData(configDir.path, configDir.resolve(it).canonicalPath) }
}

/**
 * Whole numbers stay Int, others become Double.
 */
fun jsonStringToValueMap(json: String): Map<String, Value> {
    val value = toValue(objectMapper.readTree(json))
    return (value as? JSONObjectValue)?.jsonObject ?: throw ContractException("Expected a json object, actual was $json")
}

private fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.properties().associate { it.key to toValue(it.value) })
    node.isArray -> JSONArrayValue(node.map { toValue(it) })
    node.isTextual -> StringValue(node.asText())
    node.isBoolean -> BooleanValue(node.asBoolean())
    node.isIntegralNumber && node.canConvertToInt() -> NumberValue(node.intValue())
    node.isNumber -> NumberValue(node.doubleValue())
    else -> throw ContractException("Unsupported json value: $node")
}
