/*
 * An Expo native module that catches a login callback on a short-lived loopback HTTP listener and
 * checks RS256 signatures. start binds the listener and records the expected state.
 * waitForCallback then accepts connections on a pool thread until a GET to /auth/callback carries
 * exactly that state, or five minutes pass. server and expectedState are shared across calls under
 * the module's monitor. stop or destroy closes the listener, which makes a pending accept throw
 * and the wait reject.
 */
package app.draranix.chatgpt

import android.content.Intent
import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors

class DraranixChatGptModule : Module() {
  private val executor = Executors.newCachedThreadPool()
  private var server: ServerSocket? = null
  private var expectedState = ""

  override fun definition() = ModuleDefinition {
    Name("DraranixChatGpt")

    AsyncFunction("start") { state: String -> synchronized(this@DraranixChatGptModule) {
      if (server != null) throw IllegalStateException("Login already pending")
      // The state must be 32 to 128 URL-safe characters, checked before any socket opens, so a bad
      // call leaks nothing.
      require(Regex("[a-zA-Z0-9_-]{32,128}").matches(state))
      val listener = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
      listener.soTimeout = 300000
      server = listener
      expectedState = state
      "http://127.0.0.1:${listener.localPort}/auth/callback"
    } }

    AsyncFunction("waitForCallback") { promise: Promise ->
      val listener = server
      // Both fields are read once, so a later start or stop cannot change which state this wait
      // compares against.
      val requiredState = expectedState
      if (listener == null) promise.reject("NO_LOGIN", "No login pending", null) else executor.execute {
        var callback: String? = null
        try {
          val deadline = System.currentTimeMillis() + 300000
          while (callback == null && System.currentTimeMillis() < deadline && !listener.isClosed) {
            // The timeout shrinks to the time left, so accept never waits past the deadline; with
            // 1200 ms left it waits 1200 ms. The floor of 1 avoids 0, which means wait forever,
            // and an expired accept ends the wait through the outer catch.
            listener.soTimeout = (deadline - System.currentTimeMillis()).coerceIn(1, 300000).toInt()
            // A client that sends nothing in time or leaves before its answer is dropped alone, so
            // the loop keeps accepting.
            listener.accept().use { socket -> try {
              socket.soTimeout = 2000
              val input = socket.getInputStream()
              // Only the HTTP request line is read, capped in length
              val requestLine = StringBuilder()
              // Bytes are read one at a time up to a newline, and each byte becomes one char.
              while (requestLine.length < 8192) {
                val byte = input.read()
                if (byte < 0 || byte == '\n'.code) break
                requestLine.append(byte.toChar())
              }
              // trimEnd strips the trailing carriage return, so "GET /auth/callback?state=x
              // HTTP/1.1" splits into method, target and version.
              val parts = requestLine.toString().trimEnd().split(" ")
              val path = parts.getOrNull(1).orEmpty()
              val url = Uri.parse(path)
              // A request with a repeated state parameter is refused, even if one copy matches.
              val valid = parts.getOrNull(0) == "GET" && path.startsWith("/auth/callback?") && url.path == "/auth/callback" && url.getQueryParameters("state").size == 1 && url.getQueryParameter("state") == requiredState
              val body = if (valid) "<!doctype html><html lang=\"de\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Zurück zu Draranix</title><body><h1>Anmeldeantwort empfangen</h1><p>Draranix prüft jetzt deine ChatGPT-Verbindung.</p><p><a href=\"dalrirex://chatgpt/return\" rel=\"noreferrer\">Zurück zu Draranix</a></p></body></html>" else "Ungültiger Rückruf."
              // Content-Length counts UTF-8 bytes, because the body contains non-ASCII letters.
              socket.getOutputStream().write(("HTTP/1.1 ${if (valid) "200 OK" else "400 Bad Request"}\r\nContent-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none'; base-uri 'none'; frame-ancestors 'none'\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body").toByteArray())
              // A non-null callback ends the loop after this reply has been sent.
              if (valid) callback = path
            } catch (_: java.io.IOException) {
            } }
          }
          callback?.let {
            promise.resolve(it)
            returnToApp()
          } ?: promise.reject("LOGIN_CANCELED", "Login canceled or expired", null)
        } catch (_: Exception) {
          promise.reject("LOGIN_CANCELED", "Login canceled or expired", null)
        } finally {
          listener.close()
          // A newer start may already own server, so it is cleared only if it still holds this
          // listener.
          synchronized(this@DraranixChatGptModule) { if (server === listener) server = null }
        }
      }
    }

    AsyncFunction("stop") { closeListener() }
    AsyncFunction("verifyRS256") { payload: String, signature: String, modulus: String, exponent: String ->
      require(payload.length <= 64000 && signature.length <= 2048 && modulus.length <= 2048 && exponent.length <= 16)
      // Signum 1 reads the decoded bytes as an unsigned, positive number.
      val n = BigInteger(1, Base64.decode(modulus, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
      require(n.bitLength() >= 2048)
      val key = java.security.KeyFactory.getInstance("RSA").generatePublic(java.security.spec.RSAPublicKeySpec(n, BigInteger(1, Base64.decode(exponent, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))))
      // The result is verify's boolean, and a malformed key or signature throws instead.
      java.security.Signature.getInstance("SHA256withRSA").apply { initVerify(key); update(payload.toByteArray(Charsets.US_ASCII)) }.verify(Base64.decode(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    }

    OnDestroy {
      closeListener()
      executor.shutdownNow()
    }
  }

  @Synchronized
  private fun closeListener() {
    server?.close()
    server = null
    expectedState = ""
  }

  private fun returnToApp() {
    val activity = appContext.currentActivity ?: return
    activity.runOnUiThread {
      try {
        // These flags bring the running activity to the front rather than stacking a new copy.
        activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
      } catch (_: Exception) {
      }
    }
  }
}
