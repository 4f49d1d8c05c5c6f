/*
 * Pins isNotBoardedResponse: only status 404 with a JSON errorCode of DEVICE_NOT_BOARDED means not
 * boarded; other codes, blank or plain-text bodies and status 500 do not.
 */
package no.evvilin.pos

import org.junit.Assert.*
import org.junit.Test

class DeviceAuthTest {
    @Test
    fun onlyA404WithDeviceNotBoardedMeansNotBoarded() {
        val notBoarded = """{"errorCode":"DEVICE_NOT_BOARDED"}"""
        assertTrue(404.isNotBoardedResponse(notBoarded))
        assertFalse(404.isNotBoardedResponse("""{"errorCode":"OTHER"}"""))
        assertFalse(404.isNotBoardedResponse(" "))
        assertFalse(404.isNotBoardedResponse("Not found"))
        assertFalse(500.isNotBoardedResponse(notBoarded))
    }
}
