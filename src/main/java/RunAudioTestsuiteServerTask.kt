import java.io.File

import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.process.ExecOperations
import org.gradle.process.ExecResult
import org.gradle.process.JavaExecSpec

/**
 * Task that runs the audio testsuite server.
 */
@UntrackedTask(because = "The server must always run")
abstract class RunAudioTestsuiteServerTask : DefaultTask(), AudioTestsuiteServerTask {

    init {
        // The task is never up to date, so each invocation launches the server again.
        doNotTrackState("The server must always run.")
    }

    @TaskAction
    fun run() {
        // Unset optional settings pass null and their flags are omitted. referenceFiles and
        // outputDirectory must have values, or get() fails.
        runServer(
            project,
            execOps,
            classpath,
            bindAddress.orNull,
            bindPort.orNull,
            captureDevice.orNull,
            playbackDevice.orNull,
            tcpAudioPort.orNull,
            referenceFiles.get(),
            outputDirectory.get(),
            action.orNull
        )
    }

    companion object {
        /**
         * Runs the audio testsuite server.
         *
         * @param project The project to perform the action in.
         * @param execOps The Gradle service to execute commands.
         * @param classpath Classpath of the server.
         * @param bindAddress Address on which the server binds.
         * @param bindPort Port on which the server listens.
         * @param captureDevice Capture device name forwarded to the server.
         * @param playbackDevice Playback device name forwarded to the server.
         * @param tcpAudioPort If defined, the transfer of the audio after the test is performed by TCP.
         *                     Specifies the TCP port on which the server performs the audio transfer.
         * @param referenceFiles Directory containing reference or golden files.
         * @param outputDirectory Directory in which the test report is written. It is deleted before running the server.
         * @param action Optional Action to perform in addition of the execution of the server.
         * @return The {@code ExecResult} of server execution.
         */
        fun runServer(
            project: Project,
            execOps: ExecOperations,
            classpath: FileCollection,
            bindAddress: String?,
            bindPort: Int?,
            captureDevice: String?,
            playbackDevice: String?,
            tcpAudioPort: Int?,
            referenceFiles: File,
            outputDirectory: Directory,
            action: Action<in JavaExecSpec>?
        ): ExecResult {
            // Clearing the output directory first keeps files from a previous run out of the new
            // report.
            project.delete {
                delete(outputDirectory)
            }

            // javaexec blocks until the server exits. Unless ignoreExitValue is set, a non-zero
            // exit fails the task.
            return execOps.javaexec {
                setClasspath(classpath)

                mainClass.set("com.microej.pack.audio.ApplicationKt")
                // If only bindPort 8080 is set, the arguments are --port 8080 --references <refs>
                // --output <out>.
                args = buildList {
                    if (bindAddress != null) {
                        add("--address")
                        add(bindAddress)
                    }

                    if (bindPort != null) {
                        add("--port")
                        add(bindPort.toString())
                    }

                    if (captureDevice != null) {
                        add("--capture-device")
                        add(captureDevice)
                    }

                    if (playbackDevice != null) {
                        add("--playback-device")
                        add(playbackDevice)
                    }

                    if (tcpAudioPort != null) {
                        add("--tcp-audio-port")
                        add(tcpAudioPort.toString())
                    }

                    add("--references")
                    // Canonical paths keep the arguments independent of the server process's
                    // working directory.
                    add(referenceFiles.canonicalPath)

                    add("--output")
                    add(outputDirectory.asFile.canonicalPath)
                }

                // Server output is forwarded to the build's console.
                standardOutput = System.out

                // The action is applied last, so it can override the classpath, main class,
                // arguments or output set above.
                action?.execute(this)
            }
        }
    }
}
