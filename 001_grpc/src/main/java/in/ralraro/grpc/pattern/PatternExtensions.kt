/*
 * Builds negative test cases from patterns. Each Mutated pairs a copy of a pattern that breaks one
 * constraint with a message describing that breach. The generic Pattern entry point picks a
 * handler by type, and the object handler calls that same entry point for every field, so nested
 * objects yield cases at any depth. Each handler fills a list eagerly and then returns it as a
 * sequence.
 */
package `in`.ralraro.grpc.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.pattern.JSONObjectPattern
import `in`.ralraro.core.pattern.NumberPattern
import `in`.ralraro.core.pattern.Pattern
import `in`.ralraro.core.pattern.Row
import `in`.ralraro.core.pattern.StringPattern
import `in`.ralraro.grpc.validation.ProtoType
import `in`.ralraro.grpc.models.Mutated
import java.math.BigDecimal

fun Pattern.withNegativeConstraints(row: Row, resolver: Resolver): Sequence<Mutated<Pattern>> {
    return when (this) {
        is StringPattern -> this.withNegativeConstraints(row)
        is NumberPattern -> this.withNegativeConstraints(row)
        is JSONObjectPattern -> this.withNegativeConstraints(row, resolver)
        else -> emptySequence()
    }
}

fun StringPattern.withNegativeConstraints(row: Row): Sequence<Mutated<Pattern>> {
    val negativeCases = mutableListOf<Mutated<Pattern>>()
    if (maxLength != null) {
        // Pinning both bounds forces an exact length: maxLength 10 gives strings of length 11. The
        // regex is cleared so it cannot rule that length out.
        Mutated<Pattern>(
            value = copy(minLength = maxLength + 1, maxLength = maxLength + 1, regex = null),
            mutationDetail = "\"${row.name}\" field with length greater than maxLength '${maxLength}'"
        ).also { negativeCase -> negativeCases.add(negativeCase) }
    }
    if (minLength != null) {
        // With minLength 3, both bounds become 2.
        Mutated<Pattern>(
            value = copy(minLength = minLength - 1, maxLength = minLength - 1, regex = null),
            mutationDetail = "\"${row.name}\" field with length lesser than minLength '${minLength}'"
        ).also { negativeCase -> negativeCases.add(negativeCase) }
    }
    if (regex != null) {
        // Appends "_" to the existing regex; the length bounds stay as they are.
        Mutated<Pattern>(
            value = copy(regex = "${regex}_"),
            mutationDetail = "\"${row.name}\" field with invalid regex"
        ).also { negativeCase -> negativeCases.add(negativeCase) }
    }
    return negativeCases.asSequence()
}

fun NumberPattern.withNegativeConstraints(row: Row): Sequence<Mutated<Pattern>> {
    // Only int32-typed numbers get cases, and any other alias returns an empty sequence.
    if (typeAlias == ProtoType.INT32.value) {
        val negativeCases = mutableListOf<Mutated<Pattern>>()
        // HIGHEST_DECIMAL marks a maximum that was never set, so there is no upper bound to
        // exceed. For example, maximum 100 gives the range 101 to 102.
        if(maximum != NumberPattern.HIGHEST_DECIMAL) {
            // toInt drops any fraction before the offset is added.
            val maxValue = maximum.toInt()
            Mutated<Pattern>(
                value = copy(minimum = BigDecimal(maxValue + 1), maximum = BigDecimal(maxValue + 2)),
                mutationDetail = "\"${row.name}\" field with value greater than maximum value '${maxValue}'"
            ).also { negativeCase -> negativeCases.add(negativeCase) }
        }
        if(minimum != NumberPattern.LOWEST_DECIMAL) {
            // With minimum 5, both bounds become 4.
            val minValue = minimum.toInt()
            Mutated<Pattern>(
                value = copy(minimum = BigDecimal(minValue - 1), maximum = BigDecimal(minValue - 1)),
                mutationDetail = "\"${row.name}\" field with value lesser than minimum value '${minValue}'"
            ).also { negativeCase -> negativeCases.add(negativeCase) }
        }
        return negativeCases.asSequence()
    }

    return emptySequence()
}

// Mutates each field's constraints in turn, then drops each required (non "?") field in turn.
fun JSONObjectPattern.withNegativeConstraints(row: Row, resolver: Resolver): Sequence<Mutated<Pattern>> {
    val currentPattern = pattern
    val negativeCases = mutableListOf<Mutated<Pattern>>()
    currentPattern.forEach { (currentKey, fieldPattern) ->
        fieldPattern.withNegativeConstraints(Row(name = currentKey), resolver).forEach { mutatedPattern ->
            val updatedPattern = currentPattern.mapValues { (mapKey, oldPattern) ->
                if (mapKey == currentKey) {
                    mutatedPattern.value
                } else oldPattern
            }
            negativeCases.add(Mutated(JSONObjectPattern(updatedPattern), mutatedPattern.mutationDetail))
        }
    }

    // Keys ending in "?" count as optional, so only the other keys yield a removal case.
    val requiredKeys = currentPattern.keys.filterNot { key -> key.endsWith("?") }
    for(key in requiredKeys) {
        val updatedPattern = currentPattern.filterNot { (mapKey, _) ->
            mapKey == key
        }
        val jsonPattern = JSONObjectPattern(updatedPattern)
        val errorMessage = "required field \"${key}\" removed from the request"
        negativeCases.add(Mutated(jsonPattern, errorMessage))
    }
    return negativeCases.asSequence()
}
