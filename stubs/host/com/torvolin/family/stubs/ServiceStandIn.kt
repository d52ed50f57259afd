// Stand-in for the TorvoLin service (dns.filter-service.example and dns.family-filter.example), which
// cannot be had here: HTTPS on 127.0.0.1:443 with the certificate the build makes, its state in memory,
// seeded from service-seed.json, and its answers worked out from that state and the request.
package com.torvolin.family.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject

object ServiceStandIn {
    private class Code(val kind: String, val email: String, var used: Boolean = false)
    private class WebSession(val email: String, val csrf: String)

    private var server: HttpsServer? = null
    private lateinit var seed: JSONObject
    private val accounts = mutableMapOf<String, JSONObject>()
    /** Devices by client token. */
    private val devices = mutableMapOf<String, JSONObject>()
    private val codes = mutableMapOf<String, Code>()
    private val sessions = mutableMapOf<String, WebSession>()
    private val failedSignIns = mutableMapOf<String, Int>()
    val homeIps = mutableMapOf<String, String>()
    val parentPhones = mutableMapOf<String, Int>()
    val reports = mutableMapOf<String, JSONObject>()
    private val random = SecureRandom()

    /** Starts the server once, and lays its state anew from the seed. */
    @Synchronized
    fun start() {
        seed = JSONObject(javaClass.getResource("/service-seed.json")!!.readText())
        listOf(accounts, devices, codes, sessions, failedSignIns, homeIps, parentPhones, reports).forEach { it.clear() }
        val list = seed.getJSONArray("accounts")
        for (index in 0 until list.length()) list.getJSONObject(index).let { accounts[it.getString("email")] = it }
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        FileInputStream(System.getProperty("torvolin.stub.keystore")).use { keys.load(it, password) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        // A phone's HttpURLConnection is OkHttp's, which keeps a 401's body; the JDK's drops it (HttpRetryException).
        URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                try {
                    synchronized(this@ServiceStandIn) { answer(exchange) }
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    /** Signs a parent in as the portal's form does; returns the Cookie header value. */
    @Synchronized
    fun signIn(email: String, password: String): String? {
        val account = accounts[email]?.takeIf { it.getString("password") == password } ?: return null
        val id = token()
        sessions[id] = WebSession(account.getString("email"), token())
        return "session=$id"
    }

    /** Issues a single-use pairing code of the given kind ("pair" or "parent-pair") to a signed-in parent. */
    @Synchronized
    fun issueCode(cookie: String, kind: String): String {
        val session = session(cookie) ?: error("not signed in")
        return token().also { codes[it] = Code(kind, session.email) }
    }

    /** An account's state, for a test to change as the service's own pages would. */
    @Synchronized
    fun account(email: String): JSONObject = accounts.getValue(email)

    @Synchronized
    fun deviceCount(email: String) = devices.values.count { it.getString("email") == email }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun session(cookie: String?) = cookie?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("session=") }?.let { sessions[it.removePrefix("session=")] }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = session(exchange.requestHeaders.getFirst("Cookie"))
        if (path.startsWith("/dns-query/")) return dns(exchange, path.removePrefix("/dns-query/"), body)
        if (!path.startsWith("/api/mobile/")) return web(exchange, path, session, form(String(body)))
        val request = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
        val device = bearer?.let(devices::get)
        val reply = when (path.removePrefix("/api/mobile/")) {
            "options" -> JSONObject().put("ages", seed.getJSONArray("ages"))
            "setup" -> {
                val email = request.optString("email")
                val account = accounts[email]
                if ((failedSignIns[email] ?: 0) >= 5) return fail(exchange, 429, "try_later")
                if (account == null || account.getString("password") != request.optString("password")) {
                    failedSignIns[email] = (failedSignIns[email] ?: 0) + 1
                    return fail(exchange, 401, "incorrect_login")
                }
                register(exchange, account, request) ?: return
            }
            "pair" -> {
                val code = codes[request.optString("pairing_code")]
                if (code == null || code.used || code.kind != "pair") return fail(exchange, 410, "pairing_expired")
                register(exchange, accounts.getValue(code.email), request)?.also { code.used = true } ?: return
            }
            "status", "android" -> {
                device ?: return fail(exchange, 401, "device_removed")
                val account = accounts.getValue(device.getString("email"))
                if (!account.getBoolean("verified")) return fail(exchange, 403, "verify_email")
                if (path.endsWith("android")) reports[device.getString("device_id")] = request
                JSONObject().put("android_policy", account.getJSONObject("android_policy"))
                    .put("timezone", account.getString("timezone")).apply {
                        if (path.endsWith("status")) {
                            put("allowance", account.getString("allowance"))
                            put("internet_paused", account.getBoolean("internet_paused"))
                        }
                    }
            }
            "parent-context" -> JSONObject()
                .put("csrf", session?.csrf ?: "")
                .put("authenticated", session != null)
                .put("email_verified", session != null && accounts.getValue(session.email).getBoolean("verified"))
                .put("phone_matches_account", session != null && device?.getString("email") == session.email)
            "parent-phone" -> {
                session ?: return fail(exchange, 401, "sign_in_required")
                val code = codes[request.optString("parent_code")]
                if (code == null || code.used || code.kind != "parent-pair" || code.email != session.email) {
                    return fail(exchange, 410, "pairing_expired")
                }
                code.used = true
                parentPhones[session.email] = (parentPhones[session.email] ?: 0) + 1
                JSONObject().put("linked", true)
            }
            else -> return fail(exchange, 404, "not_found")
        }
        send(exchange, 200, "application/json", reply.toString())
    }

    /** Adds a device to the account, or answers the reason it cannot be added (null then). */
    private fun register(exchange: HttpExchange, account: JSONObject, request: JSONObject): JSONObject? {
        val email = account.getString("email")
        val tokens = listOf("dns_token", "client_token").map(request::optString)
        when {
            !account.getBoolean("verified") -> fail(exchange, 403, "verify_email")
            tokens.any { !Regex("[A-Za-z0-9_-]{43}").matches(it) } -> fail(exchange, 400, "invalid_request")
            deviceCount(email) >= account.getInt("device_limit") -> fail(exchange, 409, "device_limit")
            else -> {
                val device = JSONObject().put("device_id", "d-${devices.size + 1}")
                    .put("device_name", request.optString("device_name").take(60))
                    .put("dns_token", tokens[0]).put("email", email).put("age", request.optString("age"))
                devices[tokens[1]] = device
                return JSONObject().put("device_id", device.getString("device_id")).put("device_name", device.getString("device_name"))
            }
        }
        return null
    }

    /** The portal's web pages: sign-in form, dashboard, home network link. */
    private fun web(exchange: HttpExchange, path: String, session: WebSession?, form: Map<String, String>) {
        val post = exchange.requestMethod == "POST"
        when {
            path == "/login" && post -> {
                val cookie = signIn(form["email"].orEmpty(), form["password"].orEmpty())
                    ?: return send(exchange, 401, "text/html", page("Wrong email or password."))
                exchange.responseHeaders.add("Set-Cookie", "$cookie; Path=/; Secure; HttpOnly")
                redirect(exchange, "/dashboard")
            }
            path == "/link-network" && post -> when {
                session == null -> redirect(exchange, "/login")
                form["csrf"] != session.csrf -> send(exchange, 403, "text/html", page("Expired form."))
                else -> {
                    homeIps[session.email] = exchange.remoteAddress.address.hostAddress
                    redirect(exchange, "/dashboard")
                }
            }
            path == "/dashboard" && session != null ->
                send(exchange, 200, "text/html", page("Signed in as ${session.email}. Home IP: ${homeIps[session.email] ?: "none"}."))
            else -> send(exchange, 200, "text/html", page(
                "<form method=post action=/login><input name=email><input name=password type=password><button>Sign in</button></form>"))
        }
    }

    /** DNS over HTTPS for one device's DNS token, from the seed's zone; other names get NXDOMAIN. */
    private fun dns(exchange: HttpExchange, dnsToken: String, query: ByteArray) {
        if (devices.values.none { it.getString("dns_token") == dnsToken }) return fail(exchange, 404, "not_found")
        var end = 12
        val labels = mutableListOf<String>()
        while (query[end].toInt() != 0) {
            labels += String(query, end + 1, query[end].toInt())
            end += query[end] + 1
        }
        // Only the first question is taken: the zero byte that ends the name and its two-byte type
        // and class are skipped, and whatever follows, such as an EDNS OPT record, is dropped. So
        // the reply never carries the OPT record that a DNS server with EDNS support sends back.
        end += 5
        val address = seed.getJSONObject("zone").optString(labels.joinToString(".").lowercase(), "")
        // Only type A is answered, and the class goes unchecked, so a name from the zone asked as
        // AAAA or any other type gets NOERROR with no answers.
        val isA = query[end - 4].toInt() == 0 && query[end - 3].toInt() == 1
        val answers = if (address.isNotEmpty() && isA) 1 else 0
        val reply = ByteBuffer.allocate(end + 16)
            .put(query[0]).put(query[1]).put(0x81.toByte()).put((if (address.isEmpty()) 0x83 else 0x80).toByte())
            .putShort(1).putShort(answers.toShort()).putInt(0)
            .put(query, 12, end - 12)
        if (answers == 1) {
            // There is one record at most. Its name is a pointer back to offset 12, its class is
            // IN, and its TTL is a fixed 300 seconds, so every answer carries the same lifetime.
            reply.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(300).putShort(4)
                .put(InetAddress.getByName(address).address)
        }
        send(exchange, 200, "application/dns-message", reply.array().copyOf(reply.position()))
    }

    private fun form(body: String) = body.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun page(content: String) = "<!doctype html><title>TorvoLin parent home</title><body>$content</body>"

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        send(exchange, 303, "text/html", "")
    }

    private fun fail(exchange: HttpExchange, status: Int, reason: String) =
        send(exchange, status, "application/json", JSONObject().put("error", reason).toString())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) =
        send(exchange, status, type, body.toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
