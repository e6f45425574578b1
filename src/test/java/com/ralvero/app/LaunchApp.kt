package com.ralvero.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (`mvn test` leaves it out): the app started as its users start it, for a person to try it
 * (README). Starts the replacement server, launches MainActivity under Robolectric with the link of
 * -Dlink when given, signs in with the seeded account of -Daccount when given, and prints what the
 * screen shows at each step.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp : AppTestSupport() {

    @Test
    fun start() {
        val activity = launch(System.getProperty("link"))
        activity.waitFor(LOGIN)
        println("Screen: ${activity.nodes().flatMap { it.texts() }.filter { it.isNotBlank() }.distinct()}")
        val account = System.getProperty("account") ?: return
        activity.loginAs(account)
        // Let the home screen's first loads from the server arrive.
        repeat(100) { Thread.sleep(20); idle(2) }
        println("Signed in as $account: ${activity.nodes().flatMap { it.texts() }.filter { it.isNotBlank() }.distinct()}")
    }
}
