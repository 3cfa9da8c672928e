/*
 * Interrupts the server thread that the linked start task stored under its "thread" extra
 * property. That start task must already have run in this build, or the lookup and cast fail.
 */
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.kotlin.dsl.extra

@UntrackedTask(because = "The server must always run")
abstract class StopAudioTestsuiteServerTask : DefaultTask() {
    init {
        doNotTrackState("The server must always run.")
    }

    @get:Internal
    abstract val startTask: Property<StartAudioTestsuiteServerTask>

    @TaskAction
    fun run() {
        (startTask.get().extra["thread"] as Thread).interrupt()
    }
}
