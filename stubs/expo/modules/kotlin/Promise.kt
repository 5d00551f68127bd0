// Stand-in for Expo's module runtime: the promise that the host hands to an async function and
// settles on the JavaScript side.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
