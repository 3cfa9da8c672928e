import java.io.File

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.process.ExecOperations
import org.gradle.process.JavaExecSpec

/**
 * Common configuration of the tasks that execute the audio testsuite server.
 */
interface AudioTestsuiteServerTask {
    /**
     * Classpath of the server.
     */
    @get:InputFiles
    @get:Classpath
    val classpath: ConfigurableFileCollection

    /**
     * Address on which the server binds.
     */
    @get:Input
    @get:Optional
    val bindAddress: Property<String>

    /**
     * Port on which the server listens.
     */
    @get:Input
    @get:Optional
    val bindPort: Property<Int>

    /**
     * Capture device name forwarded to the server.
     */
    @get:Input
    @get:Optional
    val captureDevice: Property<String>

    /**
     * Playback device name forwarded to the server.
     */
    @get:Input
    @get:Optional
    val playbackDevice: Property<String>

    /**
     * If defined, the transfer of the audio after the test is performed by TCP.
     * Specifies the TCP port on which the server performs the audio transfer.
     */
    @get:Internal
    val tcpAudioPort: Property<Int>

    /**
     * Directory containing reference or golden files.
     */
    @get:InputDirectory
    @get:Classpath
    val referenceFiles: Property<File>

    /**
     * Directory in which the test report is written.
     */
    @get:OutputDirectory
    val outputDirectory: DirectoryProperty

    /**
     * Action to perform in addition of the execution of the server.
     */
    @get:Internal
    val action: Property<Action<in JavaExecSpec>>

    /**
     * @suppress
     */
    @get:Inject
    val execOps: ExecOperations
}
