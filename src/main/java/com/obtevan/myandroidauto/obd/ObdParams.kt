package com.obtevan.myandroidauto.obd

/** The standard OBD-II mode 01 parameters that can be monitored. */
object ObdParams {

    /** [id] is the request ("010C"); [formula] turns the reply's data bytes (A, B, …) into a value. */
    class Param(val id: String, val name: String, val unit: String, val bytes: Int, val formula: (IntArray) -> Double)

    val ALL = listOf(
        Param("0104", "Engine load", "%", 1) { it[0] * 100.0 / 255 },
        Param("0105", "Coolant temperature", "°C", 1) { it[0] - 40.0 },
        Param("010C", "Engine speed", "rpm", 2) { (256 * it[0] + it[1]) / 4.0 },
        Param("010D", "Vehicle speed", "km/h", 1) { it[0].toDouble() },
        Param("010F", "Intake air temperature", "°C", 1) { it[0] - 40.0 },
        Param("0110", "MAF air flow", "g/s", 2) { (256 * it[0] + it[1]) / 100.0 },
        Param("0111", "Throttle position", "%", 1) { it[0] * 100.0 / 255 },
        Param("012F", "Fuel level", "%", 1) { it[0] * 100.0 / 255 },
        Param("0142", "Control module voltage", "V", 2) { (256 * it[0] + it[1]) / 1000.0 },
        Param("015C", "Engine oil temperature", "°C", 1) { it[0] - 40.0 },
    )
}
