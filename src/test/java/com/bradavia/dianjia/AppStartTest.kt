package com.bradavia.dianjia

import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import server.BackendStandIn

/**
 * The start: the manifest's launcher (WelcomeAct) against the backend stand-in, with no saved
 * login, ends on the login screen. Also the README's start command: it prints the screen reached
 * and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = BackendStandIn.start()

    @After
    fun stop() = server.stop()

    @Test
    fun startReachesTheLoginScreen() {
        val driver = AppDriver()
        driver.pointAt(server.baseUrl)
        driver.launchApp()
        driver.run(4000)
        val screen = driver.current!!
        println("screen reached: ${screen.javaClass.name}")
        println("texts shown: ${driver.texts()}")
        println("screenshot: ${driver.screenshot("start").absolutePath}")
        assertTrue(screen is LoginAct)
    }
}
