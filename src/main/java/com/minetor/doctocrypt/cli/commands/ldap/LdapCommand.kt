/*
 * Defines the ldap command, which groups the search and validate subcommands under picocli. Unlike
 * the keystore commands it implements Callable, so picocli uses the value returned by call as the
 * exit code.
 */
package com.minetor.doctocrypt.cli.commands.ldap

import picocli.CommandLine.Command
import java.util.concurrent.Callable

@Command(
    name = "ldap",
    subcommands = [
        LdapSearchCommand::class,
        LdapValidateCommand::class
    ],
    description = ["LDAP operations with ECC certificate support"],
    mixinStandardHelpOptions = true
)
class LdapCommand : Callable<Int> {
    override fun call(): Int {
        println("ldap - LDAP operations with enhanced ECC support")
        println()
        println("Use 'crypto ldap --help' for usage information.")
        println()
        println("Available commands:")
        println("  search    - Search LDAP directory with ECC certificate authentication")
        println("  validate  - Validate current ECC curve support capabilities")
        
        // Zero signals success, because listing the subcommands is a normal outcome rather than an
        // error.
        return 0
    }
}
