// Stand-in for the database runtime this project imports (not served by any registry here): the
// logger interface and a logger that writes through Napier.
package com.ustadmobile.door.log

import io.github.aakira.napier.Napier

enum class DoorLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }

interface DoorLogger {
    fun log(level: DoorLogLevel, message: String, throwable: Throwable? = null)
}

class NapierDoorLogger(private val tag: String = "DoorLog") : DoorLogger {
    override fun log(level: DoorLogLevel, message: String, throwable: Throwable?) {
        when(level) {
            DoorLogLevel.VERBOSE -> Napier.v(message, throwable, tag)
            DoorLogLevel.DEBUG -> Napier.d(message, throwable, tag)
            DoorLogLevel.INFO -> Napier.i(message, throwable, tag)
            DoorLogLevel.WARNING -> Napier.w(message, throwable, tag)
            DoorLogLevel.ERROR -> Napier.e(message, throwable, tag)
        }
    }
}
