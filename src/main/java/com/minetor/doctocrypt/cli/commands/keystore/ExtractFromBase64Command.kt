/*
 * Reads a keystore given as a string on the command line and prints its certificate and private
 * key as JSON. Picocli fills both required options before run, which passes them to the String
 * overload of P12Reader.getContentFromP12 and reports any exception on stderr through
 * ErrorHandlerUtils.
 */
package com.minetor.doctocrypt.cli.commands.keystore

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.keystore.P12Reader
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import kotlin.system.exitProcess

@Command(name = "from-base64", mixinStandardHelpOptions = true, description = ["Extract certificate and private key from base64 keystore string"])
internal class ExtractFromBase64Command : Runnable {

    @Option(names = ["--base64"], required = true, description = ["Path to the keystore file (e.g., .p12 file)"])
    lateinit var base64: String

    @Option(names = ["--password"], required = true, description = ["Password for the keystore file"])
    lateinit var password: String

    override fun run() {
        try {
            val result = extractP12(base64, password)
            println(result)
        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            // Exit status 1 lets calling scripts detect a failed extraction; on success run simply
            // returns.
            exitProcess(1)
        }
    }

    private fun extractP12(base64: String, p12Password: String): String = P12Reader.getContentFromP12(base64, p12Password).toJson()
}
