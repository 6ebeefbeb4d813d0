// gmavenplus script, phase initialize (bound: project, log). Turns Maven's resolved .aar artifacts into:
// (1) jars on the classpath: each aar is unpacked once to target/aar/<g>-<a>-<v>/ and the artifact's file is
//     swapped for its classes.jar (merged with libs/*.jar if any) and marked addedToClasspath, so kotlinc,
//     javac and surefire see plain jars; (2) aapt1-compatible res copies in target/aar-res/<name>/
//     (<id name=x/> -> <item type="id" name=x/>; android: attrs unknown to framework-res.apk (API 29) dropped);
// (3) properties for the aapt call: aapt.libRes, aapt.extraPackages, aapt.assets, android.package(.path);
// (4) target/aapt/AndroidManifest.xml = src/main/AndroidManifest.xml (less attrs unknown to API 29) + <activity> elements of test-scope
//     aars (ui-test-manifest's ComponentActivity etc.); (5) target/generated-sources/aapt-r as a source root.
import java.util.zip.*
import java.util.jar.JarOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def build = new File(project.build.directory), aaptDir = new File(build, 'aapt'); aaptDir.mkdirs()
def aapt = project.properties['aapt'] ?: 'aapt'
def fwList = new File(aaptDir, 'framework-attrs.txt')   // attrs the -I framework-res.apk knows
if (!fwList.exists()) {
    def p = [aapt, 'dump', 'resources', project.properties['framework.res']].execute(); def names = new TreeSet()
    p.inputStream.eachLine { l -> def m = l =~ /android:attr\/(\w+)/; if (m.find()) names << m.group(1) }
    if (p.waitFor() != 0 || !names) throw new IllegalStateException("$aapt dump resources failed")
    fwList.text = names.join('\n')
}
def fwAttrs = fwList.readLines() as Set
def unzip = { File zip, File dir, Closure want ->
    new ZipFile(zip).withCloseable { z -> z.entries().findAll { !it.directory && want(it.name) }.each { e ->
        def f = new File(dir, e.name); f.parentFile.mkdirs(); z.getInputStream(e).withCloseable { i -> f.withOutputStream { it << i } } } } }
def libRes = [], rPackages = [], testActivities = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def name = "${a.groupId}-${a.artifactId}-${a.version}", dir = new File(build, "aar/$name")
    def cj = new File(dir, 'classes.jar'), merged = new File(dir, 'classes-merged.jar'), res = new File(build, "aar-res/$name")
    if (!new File(dir, '.unpacked').exists()) {
        dir.deleteDir()
        unzip(a.file, dir) { n -> n in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || n.startsWith('res/') || n ==~ /libs\/.*\.jar/ }
        if (!cj.exists()) new JarOutputStream(new FileOutputStream(cj)).close()
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
        if (libs) {   // e.g. emoji2's libs/repackaged.jar
            def seen = new HashSet()
            new JarOutputStream(new FileOutputStream(merged)).withCloseable { jo -> ([cj] + libs).each { j -> new ZipFile(j).withCloseable { z ->
                z.entries().findAll { !it.directory && it.name != 'META-INF/MANIFEST.MF' && seen.add(it.name) }.each { e ->
                    jo.putNextEntry(new ZipEntry(e.name)); z.getInputStream(e).withCloseable { jo << it }; jo.closeEntry() } } } }
        }
        def resIn = new File(dir, 'res')
        if (resIn.isDirectory()) { res.deleteDir(); resIn.eachFileRecurse { f ->
            if (f.isDirectory()) return
            def t = new File(res, resIn.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                t.setText(f.getText('UTF-8')
                    .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/\s*<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> n in fwAttrs ? all : '' }
                    .replaceAll(/\s*<item\s+name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> n in fwAttrs ? all : '' }, 'UTF-8')
            } else t.bytes = f.bytes
        } }
        new File(dir, '.unpacked').text = a.toString()
    }
    a.file = merged.exists() ? merged : cj
    def h = new DefaultArtifactHandler('aar'); h.extension = 'jar'; h.language = 'java'; h.addedToClasspath = true
    a.artifactHandler = h
    def manifest = new File(dir, 'AndroidManifest.xml').getText('UTF-8')
    if (new File(dir, 'R.txt').length() > 0) {
        rPackages << (manifest =~ /package="([^"]+)"/)[0][1]
        if (res.isDirectory()) libRes << res.path
    }
    if (a.scope == 'test') (manifest =~ /(?s)<activity\b[^>]*?\/>|<activity\b[^>]*[^\/]>.*?<\/activity>/).each { testActivities << it }
}
def assets = new File(project.basedir, 'src/main/assets')
// android: attributes newer than framework-res.apk (API 29), e.g. dataExtractionRules, are left out of aapt's copy
def main = new File(project.basedir, 'src/main/AndroidManifest.xml').getText('UTF-8')
    .replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> n in fwAttrs ? all : '' }
def appPackage = (main =~ /package="([^"]+)"/)[0][1]
// Properties must be plain Strings (a GString is invisible to Properties.getProperty, hence to antrun)
project.properties.putAll([
    'aapt.libRes': libRes.collect { '-S ' + it }.join(' '), 'aapt.extraPackages': rPackages.unique().join(':'),
    'aapt.assets': assets.isDirectory() ? '-A ' + assets.path : '',
    'android.package': appPackage, 'android.package.path': appPackage.replace('.', '/')])
new File(aaptDir, 'AndroidManifest.xml').setText(main.replaceFirst(/<\/application>/,
    java.util.regex.Matcher.quoteReplacement(testActivities.join('\n') + '\n</application>')), 'UTF-8')
project.addCompileSourceRoot(new File(build, 'generated-sources/aapt-r').path)
log.info("aar: ${project.artifacts.count { it.type == 'aar' }} aars on the classpath, ${libRes.size()} res dirs, ${rPackages.size()} R packages")
