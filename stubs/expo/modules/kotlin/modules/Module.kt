// Stand-in for Expo's Module and its definition DSL: Name, Function with zero, one or three typed
// arguments, and AsyncFunction, which here answers at once.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    // The cast is unchecked, so a wrongly typed argument fails only inside body. Expo, by
    // contrast, converts and checks each argument before the call.
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)

  fun build() = ModuleDefinitionData(name, functions.toMap())
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
