/*
 * Downloads the server's test report over HTTP and saves it to `outputFile`. It builds the
 * `/report` URL from `serverHost` and `serverPort`, sends a GET request and streams the response
 * body into the file. State tracking is disabled, so the download runs on every invocation.
 */
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

/**
 * Task that requests the test report to the audio testsuite server.
 */
@UntrackedTask(because = "The report must always be generated.")
abstract class RequestReportFromAudioTestsuiteServerTask : DefaultTask() {

    init {
        doNotTrackState("The report must always be generated.")
    }

    /**
     * @suppress
     */
    @get:Internal
    abstract val serverHost: Property<String>

    /**
     * @suppress
     */
    @get:Internal
    abstract val serverPort: Property<Int>

    /**
     * Location of the test report file.
     */
    @get:Internal
    abstract val outputFile: RegularFileProperty

    @TaskAction
    fun run() {
        val file = outputFile.get().asFile
        // The parent directories are created first because `outputStream` cannot open a file in a
        // directory that does not exist.
        file.parentFile.mkdirs()

        file.outputStream().use { output ->
            HttpClient.newBuilder().build()
                .send(
                    HttpRequest.newBuilder()
                        .uri(URI.create("http://${serverHost.get()}:${serverPort.get()}/report"))
                        .build(),
                    HttpResponse.BodyHandlers.ofInputStream()
                )
                .body()
                .use { it.transferTo(output) }
        }
    }
}
