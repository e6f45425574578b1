package com.ralvero.app.data.remote

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The client's error mapping: a 4xx reply's {"code","message"} reaches the caller as a failed
 * Result holding RemoteApiException, against a MockWebServer on the port of R.string.api_base_url.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QcmApiClientErrorTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/v1/auth/me" -> MockResponse().setResponseCode(401)
                    .setBody("""{"code":"TOKEN_EXPIRED","message":"登录状态已失效，请重新登录"}""")
                "/api/v1/auth/password-reset/code" -> MockResponse().setResponseCode(409)
                    .setBody("""{"code":"EMAIL_BINDING_REQUIRED","message":"请先绑定邮箱"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(18080)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun client() = QcmApiClient(RuntimeEnvironment.getApplication())

    @Test
    fun serverCodeAndMessageReachTheCaller() = runBlocking {
        val error = client().requestPasswordResetCode("20240001").exceptionOrNull()

        assertTrue(error is RemoteApiException)
        error as RemoteApiException
        assertEquals("EMAIL_BINDING_REQUIRED", error.code)
        assertEquals("请先绑定邮箱", error.message)
        assertEquals(409, error.httpStatus)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertNull(request.getHeader("Authorization"))
        assertEquals("mobile", request.getHeader("X-QCM-Client"))
    }

    @Test
    fun bearerCallFailsWithTheServersCode() = runBlocking {
        val error = client().getCurrentUser("token-1").exceptionOrNull() as RemoteApiException

        assertEquals("TOKEN_EXPIRED", error.code)
        assertEquals("登录状态已失效，请重新登录", error.message)
        assertEquals("Bearer token-1", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun replyWithoutErrorBodyGivesAFallbackMessage() = runBlocking {
        val error = client().listForumCategories("token-1").exceptionOrNull() as RemoteApiException

        assertNull(error.code)
        assertEquals("请求失败（HTTP 404）", error.message)
    }
}
