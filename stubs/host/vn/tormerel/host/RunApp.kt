/*
 * Run host, stand-in (stubs/): the command line of the README's run command.
 * RunApp SCRIPT OUTDIR plays SCRIPT against the app under Robolectric (AppHost) and writes the
 * screenshots into OUTDIR.
 */
package vn.tormerel.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("host.script", args.getOrElse(0) { "example.script" })
        System.setProperty("host.out", args.getOrElse(1) { "out" })
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(AppHost::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

