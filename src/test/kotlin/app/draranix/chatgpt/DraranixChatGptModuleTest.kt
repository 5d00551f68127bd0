/*
 * Exercises the DraranixChatGpt module through the same loader the example host uses. Each test
 * gets a fresh Robolectric activity and module, and the module is destroyed afterwards. A helper
 * turns each promise into a CompletableFuture that fails with the rejection code, and tests block
 * on it for at most 10 seconds. Login tests start with a fixed state, read the loopback port from
 * the returned redirect URL, and talk to that port over raw sockets. Activity launches only become
 * visible when the main looper is idled. Signature tests sign a JWT-shaped payload with a freshly
 * generated RSA key.
 */
package app.draranix.chatgpt

import android.app.Activity
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Drives the module as the example host does: loaded through expo-module.config.json, taken by
// its name, each function called by name with a promise.
@RunWith(RobolectricTestRunner::class)
class DraranixChatGptModuleTest {
  private lateinit var activity: Activity
  private lateinit var module: ModuleDefinitionData

  @Before
  fun load() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    module = requireNativeModule("DraranixChatGpt", activity)
  }

  @After
  fun destroy() = module.destroy()

  @Test
  fun startListensOnLoopback() {
    Socket("127.0.0.1", start()).close()
  }

  @Test
  fun startRefusesMalformedStateAndSecondLogin() {
    // A 31-character state is rejected, and so is STATE with its last character replaced by a dot.
    // Length and characters are both checked.
    assertEquals("IllegalArgumentException", rejection(call("start", "a".repeat(31))))
    assertEquals("IllegalArgumentException", rejection(call("start", STATE.dropLast(1) + ".")))
    start()
    // While a login is open, a second start is refused. The rejection code is the exception's
    // class name, as the stub definition reports it.
    assertEquals("IllegalStateException", rejection(call("start", STATE)))
  }

  @Test
  fun waitForCallbackAnswersBrowserAndBringsAppToFront() {
    val port = start()
    val callback = call("waitForCallback")
    val response = send(port, "GET /auth/callback?code=abc&state=$STATE HTTP/1.1")
    // Latin-1 keeps one character a byte, so indices count bytes.
    val headerEnd = String(response, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
    val head = String(response, 0, headerEnd)
    assertTrue(head.startsWith("HTTP/1.1 200 OK"))
    assertTrue(String(response, headerEnd + 4, response.size - headerEnd - 4).contains("<h1>Anmeldeantwort empfangen</h1>"))
    // The declared length must equal the body's byte count: the response size minus the header end
    // minus the 4 bytes of the blank line. For example, 300 bytes with the header ending at 100
    // gives 196.
    assertEquals("Content-Length: ${response.size - headerEnd - 4}", head.lines().first { it.startsWith("Content-Length") })
    // The wait resolves with the request's path and query, not with the parsed code.
    assertEquals("/auth/callback?code=abc&state=$STATE", callback.get(10, TimeUnit.SECONDS))
    val intent = startedActivity()
    assertEquals(activity.javaClass.name, intent.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
    // A new start succeeds here, so a received callback closes the login.
    start()
  }

  @Test
  fun waitForCallbackRejectsWithoutLogin() {
    assertEquals("NO_LOGIN", rejection(call("waitForCallback")))
  }

  @Test
  fun waitForCallbackAnswersInvalidRequestsAndWaitsOn() {
    val port = start()
    val callback = call("waitForCallback")
    // Each request breaks one rule: a different state, a repeated state, the wrong method, or the
    // wrong path.
    for (request in listOf(
      "GET /auth/callback?code=abc&state=${STATE.reversed()} HTTP/1.1",
      "GET /auth/callback?code=abc&state=$STATE&state=$STATE HTTP/1.1",
      "POST /auth/callback?code=abc&state=$STATE HTTP/1.1",
      "GET /other?code=abc&state=$STATE HTTP/1.1"
    )) {
      val response = String(send(port, request))
      assertTrue(request, response.startsWith("HTTP/1.1 400 Bad Request") && response.endsWith("\r\n\r\nUngültiger Rückruf."))
      assertFalse(request, callback.isDone)
    }
    // A connection that sends nothing, as a browser's speculative one, is closed when its read
    // times out, and the wait goes on.
    Socket("127.0.0.1", port).use { assertEquals(0, it.getInputStream().readBytes().size) }
    assertFalse(callback.isDone)
    // A callback with a state but no code is still accepted.
    send(port, "GET /auth/callback?state=$STATE HTTP/1.1")
    assertEquals("/auth/callback?state=$STATE", callback.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun stopCancelsPendingLogin() {
    start()
    val callback = call("waitForCallback")
    // stop itself resolves, the pending wait rejects, and the following start shows the login was
    // released.
    call("stop").get(10, TimeUnit.SECONDS)
    assertEquals("LOGIN_CANCELED", rejection(callback))
    start()
  }

  @Test
  fun onDestroyCancelsPendingLogin() {
    start()
    val callback = call("waitForCallback")
    // destroy runs here and again in the After method, so a second destroy must not fail.
    module.destroy()
    assertEquals("LOGIN_CANCELED", rejection(callback))
  }

  @Test
  fun verifyRS256ChecksSignature() {
    val args = signed(2048)
    assertEquals(true, call("verifyRS256", *args).get(10, TimeUnit.SECONDS))
    // A changed payload makes verification resolve false rather than reject.
    args[0] = "x" + (args[0] as String).drop(1)
    assertEquals(false, call("verifyRS256", *args).get(10, TimeUnit.SECONDS))
  }

  @Test
  fun verifyRS256RefusesShortKeyAndOversizedInput() {
    // A 1024-bit key is refused with an exception, not answered with false.
    assertEquals("IllegalArgumentException", rejection(call("verifyRS256", *signed(1024))))
    val args = signed(2048)
    // A payload of 64001 characters is refused before any check is made.
    args[0] = "a".repeat(64001)
    assertEquals("IllegalArgumentException", rejection(call("verifyRS256", *args)))
  }

  private fun call(function: String, vararg args: Any?): CompletableFuture<Any?> {
    val future = CompletableFuture<Any?>()
    module.call(function, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        future.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        // Only the code is kept, which is what the tests compare.
        future.completeExceptionally(Rejection(code))
      }
    })
    return future
  }

  private fun rejection(future: CompletableFuture<Any?>): String = try {
    // If the future resolves, fail throws an AssertionError that the catch below does not take,
    // and the empty string only satisfies the type. A timeout propagates as a TimeoutException.
    fail("resolved with ${future.get(10, TimeUnit.SECONDS)}")
    ""
  } catch (e: ExecutionException) {
    (e.cause as Rejection).code
  }

  // Starts a login and returns the port of its redirect address, which must be on loopback.
  private fun start(): Int {
    val url = call("start", STATE).get(10, TimeUnit.SECONDS) as String
    // matchEntire needs the whole URL to match, so any other host, scheme or path makes the
    // double-bang fail the test.
    return Regex("http://127\\.0\\.0\\.1:(\\d+)/auth/callback").matchEntire(url)!!.groupValues[1].toInt()
  }

  // Sends only the request line, so the module reads all that was sent before it closes.
  private fun send(port: Int, requestLine: String) = Socket("127.0.0.1", port).use {
    it.getOutputStream().write("$requestLine\r\n".toByteArray())
    // readBytes returns only when the module closes the connection.
    it.getInputStream().readBytes()
  }

  // The module starts the activity from the main looper, which runs only when the test idles it.
  private fun startedActivity(): Intent {
    val deadline = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      // The intent is posted from a background thread, so the loop re-idles every 10 ms until one
      // appears or 10 seconds pass.
      shadowOf(activity).nextStartedActivity?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("no activity started")
  }

  // A JWT-shaped payload signed with a new key, and the arguments that verify it.
  private fun signed(bits: Int): Array<Any?> {
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val payload = encoder.encodeToString("{\"alg\":\"RS256\"}".toByteArray()) + "." + encoder.encodeToString("{\"sub\":\"Draranix\"}".toByteArray())
    val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(payload.toByteArray()) }.sign()
    val key = keys.public as RSAPublicKey
    // BigInteger.toByteArray is two's complement, so a modulus with its top bit set gains a
    // leading zero byte. The test expects verification to pass with that form.
    return arrayOf<Any?>(payload, encoder.encodeToString(signature), encoder.encodeToString(key.modulus.toByteArray()), encoder.encodeToString(key.publicExponent.toByteArray()))
  }

  private class Rejection(val code: String) : Exception(code)

  private companion object {
    /**
     * 41 characters of letters, digits, underscore and hyphen.
     */
    const val STATE = "Draranix_login-0123456789abcdefghijABCDEF"
  }
}
