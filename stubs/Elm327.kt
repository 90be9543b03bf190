/*
 * Stand-in for an ELM327 OBD-II adapter, a device that is not rebuilt here. It echoes commands
 * until ATE0, answers ATZ with its version line and other AT commands with OK, and mode 01
 * requests for the parameters it knows (engine speed, vehicle speed, coolant temperature) with
 * bytes encoded from its own engine values, which move on with every request; "NO DATA" for the
 * rest. Every answer ends at the ">" prompt.
 */
package com.obtevan.myandroidauto.stubs

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

class Elm327 {
    private var echo = true
    private var rpm = 780
    private var speed = 0
    private var coolant = 20

    fun answer(command: String): String {
        val c = command.uppercase().replace(" ", "")
        val reply = when {
            c == "ATZ" -> { echo = true; "ELM327 v1.5" }
            c == "ATE0" -> { echo = false; "OK" }
            c.startsWith("AT") -> "OK"
            c.startsWith("01") && c.length == 4 ->
                data(c.substring(2))?.joinToString(" ", "41 ${c.substring(2)} ") { "%02X".format(it) } ?: "NO DATA"
            else -> "?"
        }
        return (if (echo) "$command\r" else "") + "$reply\r\r>"
    }

    /** The data bytes of a mode 01 PID, after the engine has moved on. */
    private fun data(pid: String): List<Int>? {
        rpm = if (rpm > 3000) 780 else rpm + 125
        speed = (speed + 3) % 130
        coolant = minOf(coolant + 1, 90)
        return when (pid) {
            "0C" -> listOf(rpm * 4 shr 8, rpm * 4 and 0xFF)
            "0D" -> listOf(speed)
            "05" -> listOf(coolant + 40)
            else -> null
        }
    }

    /** Answers, on a thread of its own, each "\r"-ended command from [input] until it closes. */
    fun serve(input: InputStream, output: OutputStream) = thread(isDaemon = true, name = "elm327") {
        val command = StringBuilder()
        try {
            while (true) {
                val c = input.read()
                if (c < 0) break
                if (c != '\r'.code) { command.append(c.toChar()); continue }
                output.write(answer(command.toString()).toByteArray()); output.flush()
                command.clear()
            }
        } catch (_: IOException) {}
    }
}
