/*
 * The start of the plugin where no Gradle launcher can be had: it does Gradle's part and no more.
 * It builds a project with ProjectBuilder, configures it as a user's build script would, then runs the
 * tasks named on its command line in Gradle's order. Its lines go to System.err, because Gradle closes
 * System.out, which it hands to the server, when the server ends.
 */
import java.io.File
import java.net.ServerSocket
import java.net.URI

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/**
 * The build script: the plugin applied by its id, a server `local` on 127.0.0.1 and a free port, and a
 * task `audioTest` that runs with that server.
 */
fun exampleProject(projectDir: File): Project {
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.pluginManager.apply("audio-testsuite-server")
    project.repositories.mavenLocal()

    val audioTestsuiteServer = project.extensions.getByType(AudioTestsuiteServerExtension::class.java)
    audioTestsuiteServer.registerAllDependencies()
    val server = audioTestsuiteServer.servers.create("local") {
        bindAddress.set("127.0.0.1")
        bindPort.set(ServerSocket(0).use { it.localPort })
        referenceFiles.set(audioTestsuiteServer.referencesUnzippedDirectory)
        outputDirectory.set(project.layout.buildDirectory.dir("audio-testsuite"))
    }

    project.tasks.register("audioTest") {
        withAudioTestsuiteServer("local")
        doLast {
            val url = URI.create("http://${server.bindAddress.get()}:${server.bindPort.get()}/")
            println("The audio testsuite server answers: ${url.toURL().readText().trim()}")
        }
    }
    return project
}

/**
 * Runs the named tasks as Gradle orders them: each task's dependencies first, then the task, and the
 * finalizers of every task that ran once the named tasks are done. Returns the first failure.
 */
fun runTasks(project: Project, names: List<String>): Throwable? {
    val ran = mutableSetOf<Task>()
    var failure: Throwable? = null

    fun execute(task: Task) {
        if (!ran.add(task)) return
        task.taskDependencies.getDependencies(task).forEach(::execute)
        System.err.println("> Task ${task.path}")
        try {
            task.actions.forEach { it.execute(task) }
        } catch (e: Exception) {
            System.err.println("> Task ${task.path} FAILED")
            throw e
        }
    }

    try {
        names.forEach { execute(project.tasks.getByName(it)) }
    } catch (e: Exception) {
        failure = e
    }
    while (true) {
        val finalizer = ran.flatMap { it.finalizedBy.getDependencies(it) }.firstOrNull { it !in ran } ?: break
        try {
            execute(finalizer)
        } catch (e: Exception) {
            failure = failure ?: e
        }
    }
    return failure
}

fun main(args: Array<String>) {
    val failure = runTasks(exampleProject(File("target/example")), args.toList())
    System.err.println(if (failure == null) "BUILD SUCCESSFUL" else "FAILURE: $failure")
    // Ends once the server processes that the build stopped are gone, without waiting for Gradle's idle
    // worker threads or running its shutdown hooks, which race with the stopped servers' cleanup.
    ProcessHandle.current().descendants().forEach { it.onExit().join() }
    Runtime.getRuntime().halt(if (failure == null) 0 else 1)
}
