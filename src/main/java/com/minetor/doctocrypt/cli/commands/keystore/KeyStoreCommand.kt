/*
 * Registers extract as the only subcommand of the keystore command; running keystore alone just
 * prints a pointer to its help output.
 */
package com.minetor.doctocrypt.cli.commands.keystore

import picocli.CommandLine.Command

@Command(
    name = "keystore",
    subcommands = [
        ExtractCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Keystore operations"]
)
class KeyStoreCommand : Runnable {
    override fun run() {
        println("Keystore operations")
        println()
        println("Use 'crypto keystore --help' for usage information.")
    }
}
