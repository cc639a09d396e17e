// Stand-in for the school portal's parent API (ServiceFactory's signup, pcOtpVerification and
// forceUpdation) as an HTTP server on 127.0.0.1, for the school in portal.json beside this file.
// signup prints the new OTP in place of the SMS.
package portal

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class PortalServer(dataFile: File = File("stubs/portal/portal.json")) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val schoolCode = data["schoolCode"].asString
    private val parents = data.getAsJsonObject("parents")
    var minVersion: String = data["minVersion"].asString
    val otps = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/ssdiary/parentApp/"

    init {
        server.createContext("/ssdiary/parentApp/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val phone = query["mobileNo"] ?: ""
            val known = query["schoolCode"] == schoolCode && parents.has(phone)
            val answer = when (exchange.requestURI.path.substringAfterLast('/')) {
                "signup" -> known.also { if (it) signup(phone) }.toString()
                "pcOtpVerification" -> JsonObject().apply {
                    val success = known && otps[phone] == query["otp"]
                    addProperty("success", success)
                    if (success) add("listPASchoolDetails", parents[phone])
                }.toString()
                "forceUpdation" -> older(query["versionName"] ?: "", minVersion).toString()
                else -> null
            }
            val bytes = (answer ?: "").toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun signup(phone: String) {
        val otp = "%04d".format(Random.nextInt(10000))
        otps[phone] = otp
        println("Portal stand-in: OTP for $phone is $otp")
    }

    private fun older(version: String, than: String): Boolean {
        val (a, b) = listOf(version, than).map { v -> v.split('.').map { it.toIntOrNull() ?: 0 } }
        val difference = (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }
        return (difference.firstOrNull { it != 0 } ?: 0) < 0
    }

    fun stop() = server.stop(0)
}
