package com.symetro.passenger.ui.version

import com.symetro.passenger.AppTest
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.loading.LoadingActivity
import com.symetro.passenger.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherGoesThroughTheSplashToLoginWithoutAStoredUser() {
        launch(VersionActivity::class.java)
        settle(3000)
        val splash = nextStarted()!!
        assertEquals(LoadingActivity::class.java.name, splash.component!!.className)
        launch(LoadingActivity::class.java, splash)
        settle(6000)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun splashGoesHomeWithAStoredUser() {
        loggedIn()
        launch(LoadingActivity::class.java)
        settle(6000)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
