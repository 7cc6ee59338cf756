/*
 * Two list patterns: ListPattern checks every item against one item pattern, and JSONArrayPattern
 * checks items position by position against a fixed list of patterns. Both tag each item failure
 * with an index breadcrumb such as "[2]". Result.breadCrumb joins an index without a dot, so paths
 * read like "items[2].qty".
 */
package `in`.ralraro.core.pattern

import `in`.ralraro.core.Resolver
import `in`.ralraro.core.Result
import `in`.ralraro.core.value.JSONArrayValue
import `in`.ralraro.core.value.Value

/**
 * A list whose every item keeps one pattern.
 */
data class ListPattern(override val pattern: Pattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("list", sampleData)

        return Result.from(sampleData.list.mapIndexedNotNull { index, item ->
            (pattern.matches(item, resolver) as? Result.Failure)?.breadCrumb("[$index]")
        })
    }

    /**
     * Generates one to three items, each produced from the item pattern separately.
     */
    override fun generate(resolver: Resolver): Value = JSONArrayValue(List((1..3).random()) { pattern.generate(resolver) })
}

/**
 * A list of exactly as many items as patterns, each item keeping the pattern at its index.
 */
data class JSONArrayPattern(override val pattern: List<Pattern>) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A length difference fails at once, before any item is compared.
        if (sampleData !is JSONArrayValue || sampleData.list.size != pattern.size)
            return mismatch("list of ${pattern.size} items", sampleData)

        return Result.from(pattern.zip(sampleData.list).mapIndexedNotNull { index, (itemPattern, item) ->
            (itemPattern.matches(item, resolver) as? Result.Failure)?.breadCrumb("[$index]")
        })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(pattern.map { it.generate(resolver) })
}
