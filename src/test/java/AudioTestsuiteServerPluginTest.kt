import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskDependency
import org.gradle.process.JavaExecSpec
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AudioTestsuiteServerPluginTest {
    /**
     * JUnit fills this before each test, so every project starts with an empty directory and no
     * output from an earlier test.
     */
    @TempDir
    lateinit var projectDir: File

    private val Project.audioTestsuiteServer
        get() = extensions.getByType(AudioTestsuiteServerExtension::class.java)

    /**
     * Throws unless a server named local was declared, either by exampleProject or by the test
     * itself.
     */
    private val Project.server
        get() = audioTestsuiteServer.servers.getByName("local")

    /**
     * Compares names as a set, so the order Gradle reports dependencies in does not matter.
     */
    private fun Task.names(dependency: TaskDependency) = dependency.getDependencies(this).map { it.name }.toSet()

    /** The server's answer to a GET of [path], or null when it does not answer. */
    private fun Project.get(path: String) = runCatching {
        // Connection errors, and the IOException that readText throws on an error status, both
        // become null through runCatching.
        URI.create("http://127.0.0.1:${server.bindPort.get()}$path").toURL().readText()
    }.getOrNull()

    /** Waits, within the start task's own 30 s, until the server answers. */
    private fun Project.awaitAnswer(path: String): String? {
        // Makes 30 tries one second apart, so the wait lasts about 30 s plus the time the requests
        // take.
        repeat(30) {
            get(path)?.let { return it }
            Thread.sleep(1000)
        }
        return null
    }

    /** Waits, within the same 30 s, until the servers that the test started have ended. */
    private fun awaitServersEnded() =
        ProcessHandle.current().descendants().forEach { it.onExit().get(30, TimeUnit.SECONDS) }

    @Test
    fun `applying the plugin by its id and declaring a server registers its four tasks wired to the server`() {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("audio-testsuite-server")
        // The tasks take the server's classpath from the configurations that this registers.
        project.audioTestsuiteServer.registerAllDependencies()
        // Port 8080 is only read back here; no task runs, so nothing binds it.
        project.audioTestsuiteServer.servers.create("local") {
            bindPort.set(8080)
            outputDirectory.set(project.file("out"))
        }

        val tasks = listOf("runServerLocal", "startServerLocal", "stopServerLocal", "requestReportFromServerLocal")
            .map { project.tasks.getByName(it) }
        tasks.forEach { assertEquals("audio-testsuite", it.group) }
        // Destructuring follows the order of the name list above.
        val (run, start, stop, report) = tasks
        assertEquals(8080, (run as RunAudioTestsuiteServerTask).bindPort.get())
        assertEquals(8080, (start as StartAudioTestsuiteServerTask).bindPort.get())
        assertEquals(start, (stop as StopAudioTestsuiteServerTask).startTask.get())
        // Because stop finalizes start, runTasks runs stop after start even when the named tasks
        // fail.
        assertEquals(setOf("stopServerLocal"), start.names(start.finalizedBy))
        // The report lands as index.html inside the server's outputDirectory.
        assertEquals(project.file("out/index.html"), (report as RequestReportFromAudioTestsuiteServerTask).outputFile.get().asFile)
        assertEquals(setOf("startServerLocal"), report.names(report.taskDependencies))
    }

    @Test
    fun `registerAllDependencies resolves the server classpath with the forced stdlib, the references zip and its unzipped samples`() {
        // exampleProject adds mavenLocal and calls registerAllDependencies, so these files are
        // resolved from the local Maven repository.
        val extension = exampleProject(projectDir).audioTestsuiteServer

        assertEquals(
            setOf("audio-testsuite-server-1.0.jar", "kotlin-stdlib-1.9.24.jar", "annotations-13.0.jar"),
            extension.classesResolvableConfiguration.get().files.map { it.name }.toSet(),
        )
        assertEquals(
            listOf("audio-testsuite-samples-1.0.zip"),
            extension.referencesResolvableConfiguration.get().files.map { it.name },
        )
        // The names are sorted because File.list gives no order.
        assertEquals(
            listOf("reference-1.wav", "reference-2.wav"),
            extension.referencesUnzippedDirectory.get().list()!!.sorted(),
        )
    }

    @Test
    fun `runServer clears the output directory, passes the settings as flags and applies the action last`() {
        val project = exampleProject(projectDir)
        project.server.apply {
            captureDevice.set("hw:1,0")
            playbackDevice.set("hw:2,0")
            tcpAudioPort.set(9999)
            // Swaps hw:2,0 for hw:3,0 in the finished argument list; a report showing hw:3,0
            // proves the action ran after the flags were set.
            action.set(Action<JavaExecSpec> { args = args!!.map { if (it == "hw:2,0") "hw:3,0" else it } })
        }
        val stale = project.server.outputDirectory.file("stale.html").get().asFile
        stale.parentFile.mkdirs()
        stale.writeText("stale")

        // The task blocks while the server runs: it runs on this thread, which the check interrupts.
        val testThread = Thread.currentThread()
        // Written by the check thread and read here only after check.join.
        var report: String? = null
        val check = thread {
            report = project.awaitAnswer("/report")
            // Unblocks the task that is waiting on the running server, so runTasks returns.
            testThread.interrupt()
        }
        val failure = runTasks(project, listOf("runServerLocal"))
        // Clears any interrupt still pending on this thread, so the join and waits below are not
        // cut short.
        Thread.interrupted()
        check.join()
        awaitServersEnded()

        // The task surfaces the interrupt as the cause of the failure it throws.
        assertIs<InterruptedException>(failure?.cause)
        val answer = assertNotNull(report)
        assertContains(answer, "Capture device: hw:1,0")
        assertContains(answer, "Playback device: hw:3,0")
        assertContains(answer, "TCP audio port: 9999")
        assertFalse(stale.exists())
    }

    @Test
    fun `startServer waits until the server answers, and stopServer ends it`() {
        val project = exampleProject(projectDir)
        var answer: String? = null
        // Added after the task's own actions, so it runs while the server is up and before the
        // stopServerLocal finalizer.
        project.tasks.getByName("startServerLocal").doLast { answer = project.get("/") }

        assertNull(runTasks(project, listOf("startServerLocal")))
        awaitServersEnded()

        assertNotNull(answer)
        // Null means the finalizer stopped the server.
        assertNull(project.get("/"))
    }

    @Test
    fun `requestReportFromServer saves the report of a server started before and stopped after`() {
        val project = exampleProject(projectDir)

        // Naming only the report task runs startServerLocal first as its dependency, then
        // stopServerLocal as the finalizer.
        assertNull(runTasks(project, listOf("requestReportFromServerLocal")))

        val report = project.server.outputDirectory.file("index.html").get().asFile.readText()
        assertContains(report, "reference-1.wav")
        assertContains(report, "reference-2.wav")
        awaitServersEnded()
        assertNull(project.get("/"))
    }

    @Test
    fun `withAudioTestsuiteServer by name or by configuration starts the server before the task and stops it after`() {
        val project = exampleProject(projectDir)
        // get() realizes the task, so the configuration block runs now.
        val byConfiguration = project.tasks.register("byConfiguration") {
            withAudioTestsuiteServer(project.server)
        }.get()

        for (task in listOf(project.tasks.getByName("audioTest"), byConfiguration)) {
            assertEquals(setOf("startServerLocal"), task.names(task.taskDependencies))
            assertEquals(setOf("stopServerLocal"), task.names(task.finalizedBy))
        }
    }

    @Test
    fun `startServer fails when the server never answers`() {
        val project = exampleProject(projectDir)
        // No class by this name exists, so the server process can never answer and the start task
        // gives up.
        project.server.action.set(Action<JavaExecSpec> { mainClass.set("NoSuchServer") })

        val failure = assertNotNull(runTasks(project, listOf("startServerLocal")))
        assertEquals("Failed starting the audio testsuite server", failure.message)
    }

    @Test
    fun `requestReportFromServer fails when the server has no bindPort`() {
        val project = exampleProject(projectDir)
        project.audioTestsuiteServer.servers.create("unbound") {
            outputDirectory.set(project.file("unbound"))
        }

        val report = project.tasks.getByName("requestReportFromServerUnbound")
        // Runs the actions directly rather than through runTasks, so no start dependency runs
        // first and the exception reaches assertThrows as thrown.
        assertThrows<IllegalStateException> { report.actions.forEach { it.execute(report) } }
    }
}
