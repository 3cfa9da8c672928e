import java.io.File
import java.util.Properties

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencyScopeConfiguration
import org.gradle.api.artifacts.ResolvableConfiguration
import org.gradle.api.artifacts.type.ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE
import org.gradle.api.attributes.Attribute
import org.gradle.api.attributes.Usage
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.internal.artifacts.transform.UnzipTransform
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Optional
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.named
import org.gradle.process.JavaExecSpec

/**
 * Gradle creates this abstract class, injecting the project and creating the servers container.
 */
abstract class AudioTestsuiteServerExtension {
    companion object {
        const val classesConfigurationName = "audioTestsuiteServerClasses"
        const val referencesConfigurationName = "audioTestsuiteServerReferences"
        const val referencesUnzippedConfigurationName = "audioTestsuiteServerReferencesUnzipped"

        const val classesResolvableConfigurationName = "audioTestsuiteServerClassesResolver"
        const val referencesResolvableConfigurationName = "audioTestsuiteServerReferencesResolver"
        const val referencesUnzippedResolvableConfigurationName =
            "audioTestsuiteServerReferencesUnzippedResolver"
    }

    /**
     * Loaded once, on first use; a missing resource makes load() fail rather than yield empty
     * properties.
     */
    internal val versions by lazy {
        Properties().also { properties ->
            AudioTestsuiteServerExtension::class.java.getResourceAsStream("/versions.properties")
                .use { properties.load(it) }
        }
    }


    /**
     * Gradle's project interface
     */
    @get:Inject
    protected abstract val project: Project

    /**
     * The container providing the servers configurations
     */
    abstract val servers: NamedDomainObjectContainer<ServerConfiguration>

    /**
     * Returns the dependency notation for the server defined in the "versions.properties" file
     */
    val audioTestsuiteServerDependencyNotation
        get() = versions.getProperty("audio-testsuite-server-dependency")

    /**
     * Returns the dependency notation for the audio testsuite samples
     */
    val audioSamplesDependencyNotation
        get() = versions.getProperty("audio-testsuite-samples-dependency")

    /**
     * The getters from here down only work once the matching register function has run, because
     * named() fails on an unknown configuration name.
     */
    val classesConfiguration: NamedDomainObjectProvider<DependencyScopeConfiguration>
        get() =
            project.configurations.named(
                classesConfigurationName,
                DependencyScopeConfiguration::class,
            )

    val referencesConfiguration: NamedDomainObjectProvider<DependencyScopeConfiguration>
        get() =
            project.configurations.named(
                referencesConfigurationName,
                DependencyScopeConfiguration::class,
            )

    val referencesUnzippedConfiguration: NamedDomainObjectProvider<DependencyScopeConfiguration>
        get() =
            project.configurations.named(
                referencesUnzippedConfigurationName,
                DependencyScopeConfiguration::class,
            )

    val classesResolvableConfiguration: NamedDomainObjectProvider<ResolvableConfiguration>
        get() = project.configurations.named(
            classesResolvableConfigurationName,
            ResolvableConfiguration::class,
        )

    val referencesResolvableConfiguration: NamedDomainObjectProvider<ResolvableConfiguration>
        get() = project.configurations.named(
            referencesResolvableConfigurationName,
            ResolvableConfiguration::class,
        )

    val referencesUnzippedResolvableConfiguration: NamedDomainObjectProvider<ResolvableConfiguration>
        get() = project.configurations.named(
            referencesUnzippedResolvableConfigurationName,
            ResolvableConfiguration::class,
        )

    /**
     * Resolves when the provider is queried, and singleFile fails unless the configuration yields
     * exactly one file.
     */
    val referencesUnzippedDirectory: Provider<File>
        get() = project
            .configurations
            .named(referencesUnzippedResolvableConfigurationName)
            .map { it.singleFile }

    /**
     * Registers the transform from zip artifacts to java resources directories
     */
    fun registerUnzipTransform() {
        project.dependencies.registerTransform(UnzipTransform::class.java) {
            from.attribute(ARTIFACT_TYPE_ATTRIBUTE, "zip")
            to.attribute(ARTIFACT_TYPE_ATTRIBUTE, "java-resources-directory")
        }
    }

    /**
     * Registers the dependencies for the server classes configuration
     */
    fun registerClassesDependencies() {
        val scope = project.configurations.dependencyScope(classesConfigurationName)

        project.configurations.resolvable(classesResolvableConfigurationName) {
            // get() creates the dependency scope at once so the resolvable configuration can
            // extend it.
            extendsFrom(scope.get())
            resolutionStrategy {
                // Pins the Kotlin stdlib module to the one named in versions.properties, whatever
                // the server dependency itself asks for; the !! fails if the key is absent.
                force(versions.getProperty("kotlin-stdlib-module")!!)
            }
        }
        project.dependencies {
            add(scope.name, audioTestsuiteServerDependencyNotation) {
                attributes {
                    // Asks for the runtime variant so the server's runtime classpath is resolved
                    // rather than its compile API.
                    attribute(Usage.USAGE_ATTRIBUTE, project.objects.named<Usage>("java-runtime"))
                }
            }
        }
    }

    /**
     * Registers the dependencies for the server references configuration
     */
    fun registerReferencesDependencies() {
        val scope = project.configurations.dependencyScope(referencesConfigurationName)

        project.configurations.resolvable(referencesResolvableConfigurationName) {
            extendsFrom(scope.get())
        }
        project.dependencies {
            add(scope.name, audioSamplesDependencyNotation) {
                attributes {
                    // Both references configurations declare the same format value, so they differ
                    // only in the artifact type they request.
                    attribute(Attribute.of("format", String::class.java), "")
                    // Requesting "zip" matches the published artifact directly, so no transform
                    // runs here.
                    attribute(ARTIFACT_TYPE_ATTRIBUTE, "zip")
                }
            }
        }
    }

    /**
     * Registers the dependencies for the (unzipped) server references configuration
     */
    fun registerReferencesUnzippedDependencies() {
        val scope = project.configurations.dependencyScope(referencesUnzippedConfigurationName)

        project.configurations.resolvable(referencesUnzippedResolvableConfigurationName) {
            extendsFrom(scope.get())
        }
        project.dependencies {
            add(scope.name, audioSamplesDependencyNotation) {
                attributes {
                    attribute(Attribute.of("format", String::class.java), "")
                    // Requesting the directory type makes Gradle apply the zip transform
                    // registered in registerUnzipTransform; without it, resolution finds no
                    // matching artifact.
                    attribute(ARTIFACT_TYPE_ATTRIBUTE, "java-resources-directory")
                }
            }
        }
    }

    /**
     * Registers all the dependencies for the server configurations
     */
    fun registerAllDependencies() {
        // The transform is registered first because it is what turns the zip artifact into the
        // "java-resources-directory" type that the unzipped references configuration asks for.
        registerUnzipTransform()
        // Each register function may run only once per project, since registering a configuration
        // name that already exists fails.
        registerClassesDependencies()
        registerReferencesDependencies()
        registerReferencesUnzippedDependencies()
    }

    /**
     * Configuration for the Audio Test Suite Server
     */
    interface ServerConfiguration : Named {

        /**
         * The IP address the server shall bind to
         */
        @get:Optional
        val bindAddress: Property<String>

        /**
         * The port where the server web server will be opened
         */
        @get:Optional
        val bindPort: Property<Int>

        /**
         * The capture device the server should use. ie. "plughw:0,0". Check it with arecord -L
         */
        @get:Optional
        val captureDevice: Property<String>

        /**
         * The playback device the server should use. ie. "plughw:0,0". Check it with aplay -L
         */
        @get:Optional
        val playbackDevice: Property<String>

        /**
         * The reference files used by the server
         */
        val referenceFiles: Property<File>

        /**
         * The output directory where all the result files will be saved
         */
        val outputDirectory: DirectoryProperty

        /**
         * The TCP port where the capture will be sent to the client if requested
         */
        @get:Optional
        val tcpAudioPort: Property<Int>

        /**
         * An action applied to the Java exec spec that runs the server
         */
        @get:Optional
        val action: Property<Action<in JavaExecSpec>>
    }
}
