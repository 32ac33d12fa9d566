// Replacement for the npm search servers that can't be reached here: api.npms.io, www.npmjs.com,
// skimdb.npmjs.com / replicate.npmjs.com and the search of registry.npmjs.org. It searches a folder of
// package metadata files (JSON documents with name, description and keywords) by name prefix or full
// text, and answers in the shape each of those servers uses. Usage: <catalogue-folder> <port>
package npmsearch

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.readText

/**
 * The catalogue is read once here, so metadata files added or edited later are not seen until a
 * restart.
 */
class NpmSearchServer(catalogue: Path, port: Int) {
  private val packages: List<JsonObject> = Files.list(catalogue).use { files ->
    files.filter { it.extension == "json" }.map { JsonParser.parseString(it.readText()).asJsonObject }.toList()
  }.sortedBy { it.name }

  val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange -> exchange.use { answer(it) } }
  }

  private fun answer(exchange: HttpExchange) {
    val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
      .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
    val from = query["from"]?.toInt() ?: query["skip"]?.toInt() ?: 0
    val size = query["size"]?.toInt() ?: query["limit"]?.toInt() ?: 25
    val body: JsonElement = when (exchange.requestURI.path) {
      // npms.io suggestions and www.npmjs.com suggestions: a bare array; their size counts from the start
      "/v2/search/suggestions" -> page(byPrefix(query["q"]), 0, size).map { wrap(it) }.toJsonArray()
      "/search/suggestions" -> page(byPrefix(query["q"]), 0, size).map { info(it) }.toJsonArray()
      "/v2/search" -> {
        val text = query["q"] ?: ""
        val scope = Regex("scope:(\\S+)").find(text)?.groupValues?.get(1)
        val found = byText(text.replace(Regex("scope:\\S+"), "").split(Regex("\\s+"))).filter { scope == null || it.name.startsWith("@$scope/") }
        JsonObject().apply {
          addProperty("total", found.size)
          add("results", page(found, from, size).map { wrap(it) }.toJsonArray())
        }
      }
      "/-/v1/search" -> {
        // the full-text query of the registry quotes its text, to be found as one phrase
        val text = query["text"] ?: ""
        val found = byText(if (text.startsWith("\"")) listOf(text.removeSurrounding("\"")) else text.split(Regex("\\s+")))
        JsonObject().apply {
          add("objects", page(found, from, size).map { wrap(it) }.toJsonArray())
          addProperty("total", found.size)
        }
      }
      "/registry/_design/app/_view/browseAll" -> {
        val start = JsonParser.parseString(query["start_key"] ?: "[]").asJsonArray
        val end = JsonParser.parseString(query["end_key"] ?: "[{}]").asJsonArray
        val rows = packages.map { key(it) }.filter { collate(it, start) >= 0 && collate(it, end) <= 0 }
        JsonObject().apply { add("rows", page(rows, from, size).map { JsonObject().apply { add("key", it); addProperty("value", 1) } }.toJsonArray()) }
      }
      else -> {
        exchange.sendResponseHeaders(404, -1)
        return
      }
    }
    val bytes = Gson().toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun byPrefix(prefix: String?): List<JsonObject> = packages.filter { it.name.startsWith(prefix ?: "", ignoreCase = true) }

  /** Packages whose name, description or keywords hold every term; name matches first. */
  private fun byText(terms: List<String>): List<JsonObject> {
    val words = terms.map { it.lowercase() }.filter { it.isNotEmpty() }
    // Matching here is plain lowercase substring containment, with name matches put first; the
    // real search services rank results by relevance and popularity scores instead.
    return packages.filter { p -> words.all { word -> searchable(p).any { it.contains(word) } } }
      .sortedBy { p -> if (words.any { p.name.lowercase().contains(it) }) 0 else 1 }
  }

  private fun searchable(p: JsonObject): List<String> =
    listOf(p.name, p.string("description") ?: "").map { it.lowercase() } +
    (p.get("keywords")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.lowercase() } ?: emptyList())

  private fun <T> page(list: List<T>, from: Int, size: Int): List<T> = list.drop(from).take(size)

  private fun info(p: JsonObject) = JsonObject().apply {
    addProperty("name", p.name)
    addProperty("description", p.string("description"))
    addProperty("version", p.string("version"))
  }

  /**
   * Results carry only the package's name, description and version; api.npms.io and the registry's
   * search also give each result score and searchScore fields beside the package.
   */
  private fun wrap(p: JsonObject) = JsonObject().apply { add("package", info(p)) }

  private fun key(p: JsonObject) = JsonArray().apply {
    add(p.name)
    add(p.string("description"))
  }

  /** CouchDB's order of view keys: null, booleans, numbers, strings, arrays, objects; arrays element by element. */
  private fun collate(a: JsonElement, b: JsonElement): Int {
    fun rank(e: JsonElement) = when {
      e.isJsonNull -> 0
      e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> 1
      e.isJsonPrimitive && e.asJsonPrimitive.isNumber -> 2
      e.isJsonPrimitive -> 3
      e.isJsonArray -> 4
      else -> 5
    }
    if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
    // Two numbers, or two objects, compare as equal here, and strings compare by UTF-16 code
    // units; CouchDB compares numbers by value, objects member by member, and strings by Unicode
    // collation, so "a" sorts before "A" there but after it here.
    return when (rank(a)) {
      3 -> a.asString.compareTo(b.asString)
      4 -> {
        val x = a.asJsonArray
        val y = b.asJsonArray
        (0 until minOf(x.size(), y.size())).map { collate(x[it], y[it]) }.firstOrNull { it != 0 } ?: x.size().compareTo(y.size())
      }
      else -> 0
    }
  }

  private val JsonObject.name: String get() = get("name").asString

  private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

  private fun List<JsonElement>.toJsonArray() = JsonArray().also { array -> forEach { array.add(it) } }
}

fun main(args: Array<String>) {
  val server = NpmSearchServer(Path.of(args[0]), args[1].toInt()).server
  server.start()
  println("npm search replacement on http://localhost:${server.address.port}")
}
