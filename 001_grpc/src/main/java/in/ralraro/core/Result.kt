package `in`.ralraro.core

/**
 * The outcome of matching a value against a pattern. A failure keeps each reason with the key path
 * where it was found, such as "order.items[0].qty".
 */
sealed class Result {
    abstract fun isSuccess(): Boolean
    abstract fun reportString(): String

    object Success : Result() {
        override fun isSuccess() = true
        override fun reportString() = ""
    }

    data class Failure(val errors: List<Pair<String, String>>) : Result() {
        constructor(message: String) : this(listOf("" to message))

        override fun isSuccess() = false

        override fun reportString() = errors.joinToString("\n") { (path, reason) ->
            if (path.isEmpty()) reason else ">> $path: $reason"
        }

        /**
         * Puts a key, or a list index such as "[2]", in front of every path.
         */
        fun breadCrumb(key: String) = Failure(errors.map { (path, reason) ->
            when {
                path.isEmpty() -> key
                path.startsWith("[") -> "$key$path"
                else -> "$key.$path"
            } to reason
        })
    }

    companion object {
        fun from(failures: List<Failure>): Result =
            if (failures.isEmpty()) Success else Failure(failures.flatMap { it.errors })
    }
}
