package stubs.site

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * Stand-in for the Solme site (SolmeSite): serves version.json, announcements.json and
 * changelog.json from stubs/site/files, and an APK-sized download under /download/.
 *
 * Listens on 127.0.0.1 with a port chosen at start. The documents are copied into a working folder,
 * so a test can change what is served with [put]; "{{BASE_URL}}" in a document becomes [baseUrl].
 * Point the app at it with the setting System property "solme.site.base_url" = [baseUrl].
 */
class SiteStub(source: File = File("stubs/site/files"), val apkSize: Int = 4 * 1024 * 1024) : AutoCloseable {
    private val dir: File = Files.createTempDirectory("site-stub").toFile()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Requests seen, as "GET /path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        source.listFiles()?.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
        server.createContext("/") { ex ->
            requests.add("${ex.requestMethod} ${ex.requestURI.path}")
            val path = ex.requestURI.path.trimStart('/')
            val bytes: ByteArray? = when {
                path.startsWith("download/") && path.endsWith(".apk") -> apkBytes()
                path.isNotEmpty() && !path.contains("..") && File(dir, path).isFile ->
                    File(dir, path).readText().replace("{{BASE_URL}}", baseUrl).toByteArray()
                else -> null
            }
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val type = if (path.endsWith(".json")) "application/json; charset=utf-8" else "application/vnd.android.package-archive"
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            ex.close()
        }
    }

    fun start(): SiteStub {
        server.start()
        return this
    }

    /** Replace (or add) a served document. */
    fun put(name: String, text: String) {
        File(dir, name).writeText(text)
    }

    /** The APK-sized download: deterministic bytes, made on request. */
    fun apkBytes(): ByteArray = ByteArray(apkSize) { (it * 31 + 7).toByte() }

    override fun close() {
        server.stop(0)
        dir.deleteRecursively()
    }
}
