package com.norlenix.android.sync

import com.norlenix.android.util.HibpChecker
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.HibpRangeStub

/** The breach check asks the range stand-in with the SHA-1 prefix and reads the count for its suffix. */
class HibpCheckerTest {
    @Test
    fun checkReturnsTheBreachCountOfAListedPasswordOnly() {
        val stub = HibpRangeStub(mapOf("password123" to 42, "letmein" to 7)).apply { start() }
        System.setProperty("norlenix.hibp.url", stub.baseUrl)
        try {
            assertEquals(42, HibpChecker.check("password123"))
            assertEquals(0, HibpChecker.check("a-password-nobody-listed"))
        } finally {
            stub.stop()
            System.clearProperty("norlenix.hibp.url")
        }
    }
}
