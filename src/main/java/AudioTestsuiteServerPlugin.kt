/*
 * For each server configuration added to the extension's `servers` container, registers four tasks
 * named after it: run, start, stop and request-report. The run and start tasks get the same
 * classpath from the extension's resolvable configuration and the same server settings copied from
 * the configuration. The stop task holds the start task's provider. The start task is finalized by
 * the stop task, so stopping follows starting. The report task queries localhost on the configured
 * bind port and writes `index.html` into the configured output directory.
 */
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.extensions.stdlib.capitalized
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.register

/**
 * Plugin that enables the configuration of testing of the audio framework using the pack test server.
 */
class AudioTestsuiteServerPlugin : Plugin<Project> {
    /**
     * `run` makes the project the receiver, so `extensions` and `tasks` below refer to this
     * project's containers.
     */
    override fun apply(target: Project): Unit = target.run {
        // Create the extension
        val extension = extensions.create<AudioTestsuiteServerExtension>("audioTestsuiteServer")

        /**
         * Configures a server's tasks.
         */
        extension.servers.whenObjectAdded {
            // The configuration is captured here because inside each `register` block `this`
            // becomes the task being configured.
            val config = this

            // Server execution
            val runTaskName = "runServer${config.name.capitalized()}"
            // The run task receives the same settings as the start task below, so both launch the
            // server identically.
            tasks.register<RunAudioTestsuiteServerTask>(runTaskName) {
                group = TASK_GROUP
                description = "Runs the audio testsuite server '${config.name}'"

                classpath.from(extension.classesResolvableConfiguration)

                bindAddress.set(config.bindAddress)
                bindPort.set(config.bindPort)
                captureDevice.set(config.captureDevice)
                playbackDevice.set(config.playbackDevice)
                tcpAudioPort.set(config.tcpAudioPort)
                referenceFiles.set(config.referenceFiles)
                outputDirectory.set(config.outputDirectory)
                action.set(config.action)
            }

            // For a configuration named "local", the tasks are runServerLocal, startServerLocal,
            // stopServerLocal and requestReportFromServerLocal.
            val startTaskName = "startServer${config.name.capitalized()}"
            // `register` returns a TaskProvider, which is kept so the stop task and `finalizedBy`
            // can refer to the start task.
            val startTask = tasks.register<StartAudioTestsuiteServerTask>(startTaskName) {
                group = TASK_GROUP
                description = "Starts the audio testsuite server '${config.name}'."

                classpath.from(extension.classesResolvableConfiguration)

                bindAddress.set(config.bindAddress)
                bindPort.set(config.bindPort)
                captureDevice.set(config.captureDevice)
                playbackDevice.set(config.playbackDevice)
                tcpAudioPort.set(config.tcpAudioPort)
                referenceFiles.set(config.referenceFiles)
                outputDirectory.set(config.outputDirectory)
                action.set(config.action)
            }

            val stopTaskName = "stopServer${config.name.capitalized()}"
            val stopTask = tasks.register<StopAudioTestsuiteServerTask>(stopTaskName) {
                group = TASK_GROUP
                description = "Stops the audio testsuite server '${config.name}'."

                // `this.startTask` is the stop task's property; the right-hand `startTask` is the
                // provider registered above.
                this.startTask.set(startTask)
            }

            // Request report from server
            val requestReportTaskName = "requestReportFromServer${config.name.capitalized()}"
            tasks.register<RequestReportFromAudioTestsuiteServerTask>(requestReportTaskName) {
                group = TASK_GROUP
                description = "Request the test report from the audio testsuite server '${config.name}'"

                // The host is always localhost, whatever `bindAddress` is, while the port follows
                // the configured `bindPort`.
                serverHost.set("localhost")
                serverPort.set(config.bindPort)
                // The report lands at `<outputDirectory>/index.html`.
                outputFile.set(config.outputDirectory.file("index.html"))

                withAudioTestsuiteServer(config)
            }

            // Stop the server when the start task has been completed.
            startTask.configure {
                // With `finalizedBy`, Gradle runs the stop task after the start task whenever the
                // start task runs, including when it fails.
                finalizedBy(stopTask)
            }
        }
    }
}

/**
 * This is the group under which all tasks registered by this plugin are listed.
 */
private const val TASK_GROUP = "audio-testsuite"
