/*
 * Stand-in for the audio test suite server, which drives audio devices and can't be had here. It takes
 * the same flags, binds --address and --port, answers GET / with 200 and GET /report with an HTML report
 * of what it was given: the reference files found under --references, the devices and the TCP audio
 * port. It runs until its process is ended.
 */
package com.microej.pack.audio

import java.io.File
import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

fun main(args: Array<String>) {
    val flags = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrNull(1) }
    val references = File(flags["references"] ?: ".")

    val server = HttpServer.create(
        InetSocketAddress(flags["address"] ?: "127.0.0.1", flags["port"]?.toInt() ?: 8080),
        0,
    )
    server.createContext("/") { exchange ->
        if (exchange.requestURI.path == "/") exchange.reply(200, "Audio testsuite server ready\n") else exchange.reply(404, "Not found\n")
    }
    server.createContext("/report") { exchange ->
        val samples = references.walkTopDown().filter { it.isFile }.map { it.relativeTo(references).path }.sorted()
        exchange.reply(
            200,
            """
            |<!DOCTYPE html>
            |<html><head><title>Audio testsuite report</title></head><body>
            |<h1>Audio testsuite report</h1>
            |<p>Capture device: ${flags["capture-device"] ?: "default"}</p>
            |<p>Playback device: ${flags["playback-device"] ?: "default"}</p>
            |<p>TCP audio port: ${flags["tcp-audio-port"] ?: "none"}</p>
            |<h2>References (${samples.count()})</h2>
            |<ul>
            |${samples.joinToString("\n") { "<li>$it</li>" }}
            |</ul>
            |</body></html>
            |""".trimMargin(),
        )
    }
    server.start()
    println("Audio testsuite server listening on ${server.address}")
}

private fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", if (body.startsWith("<!DOCTYPE")) "text/html" else "text/plain")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
