// Stand-in for Expo's module runtime: the definition that a module builds and the host calls into.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val onDestroy: () -> Unit
) {
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val body = functions[function] ?: return promise.reject("ERR_NO_FUNCTION", "$name has no function $function", null)
    body(args, promise)
  }

  fun destroy() = onDestroy()
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // Not generic, so that a body without parameters takes this form rather than the next.
  fun AsyncFunction(name: String, body: () -> Any?) = resolving(name) { body() }

  // A body that takes a Promise settles it itself; only an exception is turned into a rejection.
  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    if (P0::class == Promise::class) withPromise(name, body as (Promise) -> Unit) else resolving(name) { body(it[0] as P0) }

  /**
   * Arguments are cast without conversion or count check, so a missing one throws
   * IndexOutOfBoundsException and rejects with that name. Expo's own AsyncFunction converts each
   * argument to its parameter type and rejects a wrong argument count before the body runs.
   */
  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    resolving(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)

  // A returned value resolves the promise (Unit as null, as JavaScript gets no value); a thrown
  // exception rejects it with the exception's class name as code and its message.
  @PublishedApi
  internal fun resolving(name: String, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      runCatching { body(args) }.fold({ promise.resolve(it.takeUnless { it == Unit }) }, { reject(promise, it) })
    }
  }

  @PublishedApi
  internal fun withPromise(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> runCatching { body(promise) }.onFailure { reject(promise, it) } }
  }

  private fun reject(promise: Promise, error: Throwable) = promise.reject(error.javaClass.simpleName, error.message, error)
}
