package kd.bos.olapServer2.computingEngine

import javax.script.ScriptEngine

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

/**
 * The JavaScript engine for JS lambdas (Java 17 ships none, so nashorn-core provides it).
 */
fun createJsScriptEngine(): ScriptEngine = NashornScriptEngineFactory().scriptEngine
