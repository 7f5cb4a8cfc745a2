package com.symetro.passenger.ui.sysmessage

import com.symetro.passenger.AppTest
import org.junit.Assert.assertTrue

/** Lets device time pass in short steps until [done] holds (a reply has been shown), failing after [limit] ms of it. */
fun AppTest.settleUntil(limit: Long = 20000, done: () -> Boolean) {
    var left = limit
    while (!done()) {
        assertTrue("not reached within $limit ms of device time", left > 0)
        settle(300)
        left -= 300
    }
    settle(300)
}
