// Stand-in for the app's module runtime (Expo modules): the promise that a function settles by hand.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
