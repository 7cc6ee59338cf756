package `in`.ralraro.core

import java.io.File

/**
 * The path of ralraro.json in the working directory.
 */
val configFileName: String = File("ralraro.json").absolutePath
