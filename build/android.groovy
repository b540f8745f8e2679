// Run by gmavenplus in generate-sources, after Maven has resolved the test class path. Bound: project, log.
import java.nio.file.Files
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def AAPT = System.getenv('AAPT') ?: 'aapt'
def FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
def base = project.basedir, out = new File(project.build.directory)
def manifest = new File(base, 'src/main/AndroidManifest.xml'), assets = new File(base, 'src/main/assets')
def pkgOf = { File m -> (m.text =~ /package="([^"]+)"/)[0][1] }
// What the app's manifest merger does: ${applicationId} becomes the host app's id (here the SDK's own package).
def merged = new File(out, 'AndroidManifest.xml'); out.mkdirs()
merged.text = manifest.text.replace('${applicationId}', pkgOf(manifest))
def jar = new DefaultArtifactHandler('jar'); jar.addedToClasspath = true; jar.language = 'java'
def res = [new File(base, 'src/main/res')], pkgs = [] as LinkedHashSet

// 1. Every resolved AAR (any scope): unzip once, then make the artifact point at its classes.jar
//    with a class-path-enabled handler, so compiler and surefire see it like a jar dependency.
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}-${a.artifactId}-${a.baseVersion}")
    if (!dir.exists()) {
        def tmp = new File("${dir}.tmp"); tmp.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def f = new File(tmp, e.name); f.parentFile.mkdirs()
                z.getInputStream(e).withCloseable { f << it }
            }
        }
        tmp.renameTo(dir)
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    if (a.scope != 'test') {
        if (new File(dir, 'res').isDirectory()) res << new File(dir, 'res')
        if (new File(dir, 'R.txt').length() > 0) pkgs << pkgOf(new File(dir, 'AndroidManifest.xml'))
    }
}

// 2. Extra source roots: aapt's R.java files, and compile-only stubs (kept out of the jar by maven-jar-plugin).
def gen = new File(out, 'generated-sources/r')
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/java').path)

// 3. aapt v1: R.java for the library and for every AAR package with symbols, plus the resources apk.
//    Skipped when up to date, so warm builds don't recompile everything because R.java was rewritten.
def apk = new File(out, 'resources.ap_')
def newest = { File f -> f.exists() ? Files.walk(f.toPath()).mapToLong { it.toFile().lastModified() }.max().orElse(0L) : 0L }
if (!gen.exists() || [manifest, res[0], assets, new File(base, 'pom.xml')].any { newest(it) >= apk.lastModified() }) {
    pkgs.remove(pkgOf(manifest))
    def cmd = [AAPT, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', merged.path,
               '-I', FRAMEWORK, '-J', gen.path, '-F', apk.path] + res.collectMany { ['-S', it.path] }
    if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
    if (assets.isDirectory()) cmd += ['-A', assets.path]
    log.info(cmd.join(' '))
    gen.mkdirs()
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${text}")
}

// 4. Robolectric (DefaultManifestFactory) looks for this classpath resource to find manifest + resources apk.
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${merged.path}
android_resource_apk=${apk.path}
android_custom_package=${pkgOf(manifest)}
"""
