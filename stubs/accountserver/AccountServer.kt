// Stand-in for the app's own account server (the app reaches it through the `api_server_ip`
// setting). Users and tokens live in memory; it grants no paid or special abilities. Logo chunks
// get the steady edges of each corner's images back.
package accountserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgcodecs
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.Size
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Paths (relative to the base URL): POST app/login, POST app/register, POST app/refresh
 * (?refreshToken=&adsBlocked=), and, with a valid bearer token, GET app/ping, GET app/channel
 * (?name=), POST app/chunk, GET and POST app/pow (?token=). An unknown or expired bearer token
 * gets 401; wrong credentials get 403, so they don't trigger a token refresh.
 */
class AccountServer(port: Int = 0, private val accessTokenLifeMillis: Long = 15 * 60_000L) {
    class Account(val name: String, val username: String, val email: String, val password: String) {
        var adsBlocked = 0
    }

    private class Access(val account: Account, var expiry: Long)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Access>()
    private val refreshTokens = ConcurrentHashMap<String, Account>()
    private val powKeys = ConcurrentHashMap<String, Account>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/app/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, e.toString())
            }
        }
    }

    val port: Int get() = server.address.port

    /** The base URL to put in the app's `api_server_ip` setting. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): AccountServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun account(nameOrEmail: String): Account? = findAccount(nameOrEmail)

    /** Ends the life of every access token handed out so far; refresh tokens stay valid. */
    fun expireAccessTokens() = accessTokens.values.forEach { it.expiry = 0 }

    private fun findAccount(nameOrEmail: String): Account? =
        accounts[nameOrEmail] ?: accounts.values.firstOrNull { it.email == nameOrEmail }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/app/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "login" -> {
                val body = json(exchange)
                val account = findAccount(body.string("email"))
                if (account == null || account.password != body.string("password")) {
                    reply(exchange, 403, "wrong email or password")
                } else {
                    replyToken(exchange, account)
                }
            }
            method == "POST" && path == "register" -> {
                val body = json(exchange)
                val username = body.string("username")
                val email = body.string("email")
                val password = body.string("password")
                if (username.isEmpty() || password.isEmpty()) {
                    reply(exchange, 400, "username and password are required")
                } else if (findAccount(username) != null || (email.isNotEmpty() && findAccount(email) != null)) {
                    reply(exchange, 409, "user already exists")
                } else {
                    val account = Account(body.string("name"), username, email, password)
                    accounts[username] = account
                    replyToken(exchange, account)
                }
            }
            method == "POST" && path == "refresh" -> {
                val account = refreshTokens.remove(query["refreshToken"].orEmpty())
                if (account == null) {
                    reply(exchange, 401, "refresh token not valid")
                } else {
                    query["adsBlocked"]?.toIntOrNull()?.let { account.adsBlocked = it }
                    replyToken(exchange, account)
                }
            }
            else -> {
                val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val access = accessTokens[bearer]
                if (access == null || access.expiry <= System.currentTimeMillis()) {
                    exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
                    reply(exchange, 401, "access token not valid")
                    return
                }
                authorized(exchange, method, path, query, access.account)
            }
        }
    }

    private fun authorized(exchange: HttpExchange, method: String, path: String, query: Map<String, String>, account: Account) {
        when {
            method == "GET" && path == "ping" -> reply(exchange, 200, "1")
            method == "GET" && path == "channel" -> reply(exchange, 200, query["name"].orEmpty())
            method == "POST" && path == "chunk" -> {
                // One answer for each of the four corners, from that corner's run of images
                // (cornersCount); a corner that sent none gets empty images.
                val body = json(exchange)
                val images = (body["images"]?.jsonArray ?: JsonArray(emptyList())).map { image ->
                    image.jsonArray.map { it.jsonPrimitive.int.toByte() }.toByteArray()
                }
                if (images.isEmpty()) {
                    reply(exchange, 200, "[]", "application/json")
                } else {
                    var next = 0
                    val triples = body.string("cornersCount").split(",").mapNotNull { it.toIntOrNull() }.take(4).map { size ->
                        answer(images.subList(minOf(next, images.size), minOf(next + size, images.size))).also { next += size }
                    }
                    reply(exchange, 200, JsonArray(triples + List(4 - triples.size) { answer(emptyList()) }).toString(), "application/json")
                }
            }
            method == "GET" && path == "pow" -> {
                val key = UUID.randomUUID().toString()
                powKeys[key] = account
                val challenge = JsonObject(mapOf(
                    "key" to JsonPrimitive(key),
                    "epoch" to JsonPrimitive(System.currentTimeMillis().toString()),
                    "pow" to JsonPrimitive("1"),
                    "difficulty" to JsonPrimitive(POW_DIFFICULTY)))
                reply(exchange, 200, challenge.toString(), "application/json")
            }
            method == "POST" && path == "pow" -> {
                // token: sha1;nonce;counter_salt;time, where sha1 is the hex SHA-1 of
                // key;nonce;counter_salt;time and starts or ends with the wanted zeros.
                val parts = query["token"].orEmpty().split(";")
                val key = powKeys.entries.firstOrNull { (k, a) -> a === account && parts.size == 4 &&
                        sha1("$k;${parts[1]};${parts[2]};${parts[3]}") == parts[0] }?.key
                val zeros = "0".repeat(POW_DIFFICULTY)
                val solved = key != null && (parts[0].startsWith(zeros) || parts[0].endsWith(zeros))
                if (solved) powKeys.remove(key)
                reply(exchange, 200, if (solved) "1" else "0")
            }
            else -> reply(exchange, 404, "no such call")
        }
    }

    private fun replyToken(exchange: HttpExchange, account: Account) {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expiry = System.currentTimeMillis() + accessTokenLifeMillis
        accessTokens[access] = Access(account, expiry)
        refreshTokens[refresh] = account
        val token = JsonObject(mapOf(
            "accessToken" to JsonPrimitive(access),
            "refreshToken" to JsonPrimitive(refresh),
            "expiry" to JsonPrimitive(expiry)))
        reply(exchange, 200, token.toString(), "application/json")
    }

    /**
     * A corner's answer from its edge images (PNG, oldest first): the edges that stay in all of
     * them (blasted), those widened into a template, and the newest image's edges on that template.
     */
    private fun answer(images: List<ByteArray>): JsonObject {
        val edges = images.map { opencv_imgcodecs.imdecode(Mat(BytePointer(*it)), opencv_imgcodecs.IMREAD_GRAYSCALE) }
            .filter { !it.empty() }
        val newest = edges.lastOrNull() ?: return JsonObject(listOf("edge", "template", "blasted").associateWith { JsonArray(emptyList()) })
        val blasted = newest.clone()
        edges.filter { it.rows() == newest.rows() && it.cols() == newest.cols() }.forEach { opencv_core.bitwise_and(blasted, it, blasted) }
        val template = Mat()
        opencv_imgproc.dilate(blasted, template, opencv_imgproc.getStructuringElement(opencv_imgproc.MORPH_RECT, Size(5, 5)))
        val edge = Mat()
        opencv_core.bitwise_and(newest, template, edge)
        return JsonObject(mapOf("edge" to png(edge), "template" to png(template), "blasted" to png(blasted)))
    }

    private fun png(mat: Mat): JsonArray {
        val buffer = BytePointer()
        opencv_imgcodecs.imencode(".png", mat, buffer)
        return JsonArray(ByteArray(buffer.limit().toInt()).also { buffer.get(it) }.map { JsonPrimitive(it) })
    }

    private fun json(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    private fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val POW_DIFFICULTY = 2
    }
}

/** Runs the stand-in on 127.0.0.1 at the port given (8080 by default) until stopped. */
fun main(args: Array<String>) {
    val server = AccountServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("account server stand-in at ${server.baseUrl}")
}
