/*
 * Attaches a server configuration to a task by depending on its startServer task and being
 * finalized by its stopServer task. Gradle runs finalizers even when the task fails, so the server
 * is still stopped.
 */
import org.gradle.api.Task
import org.gradle.internal.extensions.stdlib.capitalized
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.getByType

fun Task.withAudioTestsuiteServer(config: AudioTestsuiteServerExtension.ServerConfiguration) {
    dependsOn("startServer${config.name.capitalized()}")
    finalizedBy("stopServer${config.name.capitalized()}")
}

fun Task.withAudioTestsuiteServer(name: String) {
    withAudioTestsuiteServer(
        project.extensions.getByType<AudioTestsuiteServerExtension>().servers[name],
    )
}
