/*
 * Groups the from-file and from-base64 extraction subcommands under picocli's extract command; run
 * only prints a usage hint when extract is invoked without a subcommand.
 */
package com.minetor.doctocrypt.cli.commands.keystore

import picocli.CommandLine.Command

@Command(
    name = "extract",
    subcommands = [
        ExtractFromFileCommand::class,
        ExtractFromBase64Command::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Extract certificate and private key from keystore"]
)
class ExtractCommand : Runnable {
    override fun run() {
        println("keystore extract - Extract certificates and private keys")
        println()
        println("Use 'crypto keystore extract --help' for usage information.")
    }
}
