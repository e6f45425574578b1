package com.ralvero.app.data.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ReplacementServer

/**
 * The client's error mapping: an error reply's {"code","message"} reaches the caller as a failed
 * Result holding RemoteApiException, against the replacement server on the settings' port.
 */
@RunWith(RobolectricTestRunner::class)
class QcmApiClientErrorTest {

    @Before
    fun setUp() {
        ReplacementServer.ensureStarted()
        ReplacementServer.reset()
    }

    private fun client() = QcmApiClient(RuntimeEnvironment.getApplication())

    @Test
    fun serverCodeAndMessageReachTheCaller() = runBlocking {
        val error = client().login("student01", "wrong-password").exceptionOrNull() as RemoteApiException

        assertEquals("INVALID_CREDENTIALS", error.code)
        assertEquals("账号或密码错误", error.message)
        assertEquals(401, error.httpStatus)
    }

    @Test
    fun bearerCallWithAnUnknownTokenFailsWithTheServersCode() = runBlocking {
        val error = client().getCurrentUser("token-1").exceptionOrNull() as RemoteApiException

        assertEquals("UNAUTHORIZED", error.code)
        assertEquals(401, error.httpStatus)
    }
}
