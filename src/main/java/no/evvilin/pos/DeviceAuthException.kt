package no.evvilin.pos

class DeviceAuthException(
    message: String,
    /** False only for a definitive device rejection. */
    val isTransient: Boolean,
) : Exception(message)
