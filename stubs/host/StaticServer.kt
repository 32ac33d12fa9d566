// A small static file server that stands in for hosts the plug-in downloads from: serves the files of a folder, 404
// for others, and prints each request. Usage: -Dhost.main=host.StaticServerKt -Dexec.args="<folder> <port>"
package host

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

fun startStaticServer(folder: Path, port: Int = 0): HttpServer =
  HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange ->
      exchange.use {
        val file = folder.resolve(it.requestURI.path.removePrefix("/")).normalize()
        val found = file.startsWith(folder) && Files.isRegularFile(file)
        println("${it.requestMethod} ${it.requestURI.path} ${if (found) 200 else 404}")
        val bytes = if (found) Files.readAllBytes(file) else ByteArray(0)
        it.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
        it.responseBody.write(bytes)
      }
    }
    start()
  }

fun main(args: Array<String>) {
  val server = startStaticServer(Path.of(args[0]).toAbsolutePath().normalize(), args[1].toInt())
  println("Serving ${args[0]} at http://localhost:${server.address.port}")
}
