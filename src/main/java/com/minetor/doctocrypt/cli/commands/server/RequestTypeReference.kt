/*
 * Captures ServerCommand.Request as a generic type token for Jackson deserialization.
 */
package com.minetor.doctocrypt.cli.commands.server

import com.fasterxml.jackson.core.type.TypeReference

class RequestTypeReference: TypeReference<ServerCommand.Request>()
