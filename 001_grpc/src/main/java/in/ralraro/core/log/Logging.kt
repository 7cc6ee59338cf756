package `in`.ralraro.core.log

interface LogMessage {
    fun toLogString(): String
}

data class StringLog(val msg: String) : LogMessage {
    override fun toLogString() = msg
}

object NewLineLogMessage : LogMessage {
    override fun toLogString() = ""
}

/**
 * Keeps the last lines printed, so a stub that serves for long does not hold its whole log;
 * storeSnapshot copies them when a server is up.
 */
object LogTail {
    private const val MAX_LINES = 1000
    private val lines = ArrayDeque<String>()
    var snapshot: List<String> = emptyList()
        private set

    @Synchronized
    fun append(line: String) {
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast(line)
    }

    @Synchronized
    fun storeSnapshot() {
        snapshot = lines.toList()
    }
}

class Logger {
    fun log(msg: String) = consoleLog(msg)

    fun debug(msg: String) = consoleLog(msg)
}

val logger = Logger()

fun consoleLog(msg: LogMessage) {
    val line = msg.toLogString()
    LogTail.append(line)
    println(line)
}

fun consoleLog(msg: String) = consoleLog(StringLog(msg))

fun consoleLog(e: Throwable) = consoleLog(e.message ?: e.toString())

fun consoleLog(e: Throwable, msg: String) = consoleLog("$msg: ${e.message ?: e.toString()}")
