/*
 * Starts the audio testsuite server on its own thread, then polls it over HTTP until it answers
 * with a 2xx status or 30 seconds pass, and fails the task if it never does. The server thread is
 * stored in the task's extra properties so the stop task can interrupt it later. An interrupt
 * during the server run ends the thread quietly. Any other error is rethrown on that thread. Probe
 * failures and non-2xx answers count as "not ready yet", and the next probe follows after a
 * 2-second pause.
 */
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.internal.UncheckedException
import org.gradle.kotlin.dsl.extra

@UntrackedTask(because = "The server must always run")
abstract class StartAudioTestsuiteServerTask : DefaultTask(), AudioTestsuiteServerTask {
    init {
        doNotTrackState("The server must always run.")
    }

    @TaskAction
    fun run() {
        classpath.files.forEach { }

        // Non-daemon, so the running server keeps the JVM alive after this action has returned.
        val serverThread = thread(isDaemon = false) {
            try {
                RunAudioTestsuiteServerTask.runServer(
                    project = project,
                    execOps = execOps,
                    classpath = classpath,
                    bindAddress = bindAddress.orNull,
                    bindPort = bindPort.orNull,
                    captureDevice = captureDevice.orNull,
                    playbackDevice = playbackDevice.orNull,
                    tcpAudioPort = tcpAudioPort.orNull,
                    referenceFiles = referenceFiles.get(),
                    outputDirectory = outputDirectory.get(),
                    action = action.orNull,
                )
            } catch (e: UncheckedException) {
                // Only an InterruptedException cause, as raised when the stop task interrupts this
                // thread, is swallowed. The interrupt flag is set again so the thread's
                // interrupted state stays visible.
                if (e.cause is InterruptedException) {
                    project.logger.lifecycle("Server thread interrupted")
                    Thread.currentThread().interrupt()
                } else {
                    throw e
                }
            }
        }

        // Read back by StopAudioTestsuiteServerTask to interrupt the server
        extra["thread"] = serverThread

        val host = bindAddress.get().takeIf { it != "0.0.0.0" } ?: "localhost"
        val url = URI.create("http://$host:${bindPort.get()}/")

        val client = HttpClient.newBuilder().build()

        project.logger.lifecycle("Waiting for audio testsuite server at $url")

        // The mark is used only for the elapsed time in log messages. The deadline sits 30 seconds
        // after it.
        val timeMark = TimeSource.Monotonic.markNow()
        val timeLimit = timeMark + 30.seconds

        var serverStarted = false

        while (true) {
            try {
                val response = client.send(
                    HttpRequest.newBuilder()
                        .uri(url)
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.discarding()
                )

                logger.info("The server responded with the status code ${response.statusCode()}")

                // A non-2xx status is not thrown as an error here; the loop simply probes again
                // after the pause.
                if (response.statusCode() in 200..299) {
                    serverStarted = true
                    break
                }
            } catch (ex: Exception) {
                // Formats the elapsed time to one decimal, e.g. 4.2s after a little over four
                // seconds.
                val timePassed = timeMark.elapsedNow().toString(DurationUnit.SECONDS, decimals = 1)
                logger.info(
                    "Failed obtaining the audio server's status (time passed: {}): {}",
                    timePassed,
                    ex.message ?: ex::class.qualifiedName,
                )
            }

            Thread.sleep(2.seconds.inWholeMilliseconds)

            // The check runs after the sleep, so the whole wait can exceed 30 seconds by one
            // request plus one pause.
            if (!timeLimit.hasNotPassedNow()) {
                break
            }
        }

        // This is reached when every probe within the limit failed or got a non-2xx status.
        if (!serverStarted) {
            logger.error("Failed starting the audio testsuite server")

            error("Failed starting the audio testsuite server")
        }

        logger.lifecycle("The audio testsuite server is ready and reachable at $url")
    }
}
