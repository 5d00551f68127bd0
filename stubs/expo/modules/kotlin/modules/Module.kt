// Stand-in for Expo's module runtime: the base class of a native module, which the host creates.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  // Set by the host before it calls any function of the definition.
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
