/*
 * Reads a keystore from a file path given on the command line and prints its certificate and
 * private key as JSON. The path string becomes a Path before it reaches the Path overload of
 * P12Reader.getContentFromP12. Any exception, including an invalid path rejected by Paths.get, is
 * printed on stderr via ErrorHandlerUtils and ends the process with status 1.
 */
package com.minetor.doctocrypt.cli.commands.keystore

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.keystore.P12Reader
import java.nio.file.Paths
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import kotlin.system.exitProcess

@Command(name = "from-file", mixinStandardHelpOptions = true, description = ["Extract certificate and private key from keystore file"])
internal class ExtractFromFileCommand : Runnable {

    @Option(names = ["--filePath"], required = true, description = ["Path to the keystore file (e.g., .p12 file)"])
    lateinit var filePath: String

    @Option(names = ["--password"], required = true, description = ["Password for the keystore file"])
    lateinit var password: String

    override fun run() {
        try {
            val result = extractP12(filePath, password)
            println(result)
        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            exitProcess(1)
        }
    }

    private fun extractP12(filePath: String, p12Password: String): String {
        // A relative path is interpreted against the process working directory.
        val p12File = Paths.get(filePath)
        return P12Reader.getContentFromP12(p12File, p12Password).toJson()
    }
}
