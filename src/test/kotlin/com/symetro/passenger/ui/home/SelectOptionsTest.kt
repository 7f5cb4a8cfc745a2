/*
 * Checks each option screen that order confirmation opens for a result: car colour, car types,
 * tunnel, price type with surcharge, other requests, remark, payment and pickup range. Each screen
 * is launched with the current choice in an extra, changed by taps and confirmed through the
 * right-hand icon, after which the test reads the result extras. The remark-based screens list
 * rows from RemarkDao, which seedRemarks fills in the same shape the base-info download writes.
 * Extension helpers tap views by id, read the label view of an option in a FlexboxLayout, and
 * confirm a screen in one step.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.db.RemarkDao
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The option screens as OrderConfirmActivity's ButtonClickListener opens them (requests 110-119). */
class SelectOptionsTest : AppTest() {
    /**
     * Builds the launch intent for cls and lets the caller add the extras that screen reads.
     */
    private fun <T : Activity> open(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        launch(cls, Intent(app, cls).apply(extras))

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Taps confirm; returns the result extras after checking RESULT_OK. */
    private fun Activity.confirm(): Intent {
        // The confirm icon must both finish the screen and set RESULT_OK; both are checked before
        // the result intent is returned.
        tap(R.id.ivRightIcon)
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent
    }

    /**
     * Each option in a list is a ViewGroup whose tvOther view carries the label, takes the click
     * and shows the selection.
     */
    private fun Activity.option(list: Int, i: Int): TextView =
        (findViewById<ViewGroup>(list).getChildAt(i) as ViewGroup).findViewById(R.id.tvOther)

    /**
     * Builds a remark with only its id, value, text, type and order set. The text defaults to the
     * value, as for payments, while ranges pass a separate label.
     */
    private fun remark(id: String, type: String, seq: Int, value: String, text: String = value) =
        ClsRemark(id, value, text, type, seq, "", false, false)

    /** Fills Remarks as the start's base-info download does. */
    private fun seedRemarks() {
        // sync writes the rows through the dao's writable database, which is closed afterwards.
        // The rows are three requests, two payments and two ranges, each ordered by seq within its
        // type.
        val dao = RemarkDao(app)
        val db = dao.writableDatabase
        dao.sync(listOf(remark("1001", "CusRemark", 1, "攜帶寵物"), remark("1002", "CusRemark", 2, "輪椅"),
            remark("1003", "CusRemark", 3, "大件行李"), remark("1401", "PayMethod", 1, "現金"),
            remark("1402", "PayMethod", 2, "八達通"), remark("1501", "OrderRange", 1, "1000", "1公里內"),
            remark("1502", "OrderRange", 2, "3000", "3公里內")), db)
        db.close()
    }

    @Test
    fun carColourReturnsTheOneChosen() {
        val screen = open(SelectCarColorActivity::class.java) { putExtra("para_select_car_color", 0) }
        // The starting value 0 preselects rlRedCar. Only the last colour tapped stays selected,
        // and green comes back as 2.
        assertTrue(screen.findViewById<View>(R.id.rlRedCar).isSelected)
        screen.tap(R.id.rlBlueCar)
        screen.tap(R.id.rlGreenCar)
        assertEquals(listOf(false, true, false),
            listOf(R.id.rlRedCar, R.id.rlGreenCar, R.id.rlBlueCar).map { screen.findViewById<View>(it).isSelected })
        assertEquals(2, screen.confirm().getIntExtra("para_select_car_color", 0))
    }

    @Test
    fun carTypesReturnUpToTwoOfTheOthers() {
        // An empty list preselects rl4Car. Tapping two other types replaces it, and they return as
        // 2 and 4.
        val screen = open(SelectCarTypeActivity::class.java) { putExtra("para_select_car_types", ArrayList<Int>()) }
        assertTrue(screen.findViewById<View>(R.id.rl4Car).isSelected)
        screen.tap(R.id.rl5Car)
        screen.tap(R.id.rlZBCar)
        assertEquals(arrayListOf(2, 4), screen.confirm().getIntegerArrayListExtra("para_select_car_types"))
    }

    @Test
    fun carTypeRules() {
        val screen = open(SelectCarTypeActivity::class.java) { putExtra("para_select_car_types", arrayListOf(2, 3)) }
        // At most two types can be held, so a third tap leaves [2, 3] and its view stays
        // unselected.
        screen.tap(R.id.rlZBCar)                          // a third type is ignored
        assertEquals(listOf(2, 3), screen.selectedCarTypes)
        assertTrue(!screen.findViewById<View>(R.id.rlZBCar).isSelected)
        screen.tap(R.id.rl5Car)                           // one of two can be cleared
        assertEquals(listOf(3), screen.selectedCarTypes)
        // At least one type must stay selected, so tapping the only remaining type does nothing.
        screen.tap(R.id.rlMixCar)                         // the last one can't
        assertEquals(listOf(3), screen.selectedCarTypes)
        assertTrue(screen.findViewById<View>(R.id.rlMixCar).isSelected)
        // Type 1 excludes all others, so choosing it clears them.
        screen.tap(R.id.rl4Car)                           // "all" clears the others
        assertEquals(listOf(1), screen.selectedCarTypes)
        assertTrue(!screen.findViewById<View>(R.id.rlMixCar).isSelected)
        // Tapping the sole type 1 again keeps it, and the next type tapped then replaces it.
        screen.tap(R.id.rl4Car)
        screen.tap(R.id.rlMixCar)                         // another type replaces "all"
        assertEquals(arrayListOf(3), screen.confirm().getIntegerArrayListExtra("para_select_car_types"))
    }

    @Test
    fun tunnelIsOneOrNone() {
        // The value 1 preselects rlRedTunnel. A different tunnel replaces it, and tapping the
        // chosen one again leaves none, which returns as 0.
        val screen = open(SelectTunnelActivity::class.java) { putExtra("para_select_tunnel", 1) }
        assertTrue(screen.findViewById<View>(R.id.rlRedTunnel).isSelected)
        screen.tap(R.id.rlWTunnel)
        assertTrue(!screen.findViewById<View>(R.id.rlRedTunnel).isSelected)
        assertEquals(2, screen.selectedTunnel)
        screen.tap(R.id.rlWTunnel)                        // tapping it again clears it
        assertEquals(0, screen.confirm().getIntExtra("para_select_tunnel", -1))
    }

    @Test
    fun priceTypeReturnsWithItsSurcharge() {
        val screen = open(SelectPriceActivity::class.java) {
            putExtra("para_select_price_types", 7)
            putExtra("para_select_price_additional_amount", 0)
        }
        // rl90 returns type 1. Switching the surcharge on makes the typed amount part of the
        // result.
        screen.tap(R.id.rl90)
        screen.tap(R.id.rlAdditional)
        screen.findViewById<EditText>(R.id.etAdditional).setText("15")
        val result = screen.confirm()
        assertEquals(1, result.getIntExtra("para_select_price_types", 0))
        assertEquals(15, result.getIntExtra("para_select_price_additional_amount", 0))
    }

    @Test
    fun priceRules() {
        // Opens the price screen with the type and amount, applies act, confirms, and returns the
        // resulting pair, using -1 for any extra that is absent.
        fun run(type: Int, amount: Int, act: SelectPriceActivity.() -> Unit): Pair<Int, Int> {
            val screen = open(SelectPriceActivity::class.java) {
                putExtra("para_select_price_types", type)
                putExtra("para_select_price_additional_amount", amount)
            }
            screen.act()
            val result = screen.confirm()
            return result.getIntExtra("para_select_price_types", -1) to
                result.getIntExtra("para_select_price_additional_amount", -1)
        }
        fun SelectPriceActivity.amount(text: String) = findViewById<EditText>(R.id.etAdditional).setText(text)
        // An incoming type 0 goes back as 7, the same value rlZF returns. Surcharge text that is
        // not a number, or is empty, yields 0.
        assertEquals(7 to 0, run(0, 0) {})                                       // 0 goes back as 7
        assertEquals(6 to 0, run(7, 0) { tap(R.id.rl85); tap(R.id.rlAdditional); amount("abc") })
        assertEquals(7 to 0, run(1, 20) { tap(R.id.rlZF); amount("") })    // empty gives 0
        // With 20 in place, tapping rlAdditional switches the surcharge off and returns 0. Leaving
        // the screen untouched keeps 1 and 20.
        assertEquals(1 to 0, run(1, 20) { tap(R.id.rlAdditional) })               // switching it off clears it
        assertEquals(1 to 20, run(1, 20) {})
    }

    @Test
    fun otherRequestsReturnTheTickedRemarks() {
        seedRemarks()
        val screen = open(SelectOthersActivity::class.java) {
            // The incoming list preselects row 1002. Taps toggle rows, so after the three taps
            // 1001 and 1003 are ticked and 1002 is cleared.
            putExtra("para_select_other_request", arrayListOf(remark("1002", "CusRemark", 2, "輪椅")))
        }
        // Only CusRemark rows appear here, in seq order.
        assertEquals(listOf("攜帶寵物", "輪椅", "大件行李"), (0..2).map { screen.option(R.id.otherFlexboxLayout, it).text.toString() })
        assertTrue(screen.option(R.id.otherFlexboxLayout, 1).isSelected)
        screen.option(R.id.otherFlexboxLayout, 2).performClick()
        screen.option(R.id.otherFlexboxLayout, 0).performClick()
        screen.option(R.id.otherFlexboxLayout, 1).performClick()
        val result = screen.confirm().getParcelableArrayListExtra<ClsRemark>("para_select_other_request")!!
        assertEquals(listOf("1001", "1003"), result.map { it.dicID })
    }

    @Test
    fun remarkCountsAndDropsSpaces() {
        val screen = open(SelectRemarkActivity::class.java) { putExtra("para_select_other_remark", "") }
        // The counter counts the spaces too, so the five characters typed read 5/100, but the
        // returned remark has its spaces removed.
        screen.findViewById<EditText>(R.id.etRemark).setText("請 等 我")
        assertEquals("5/100", screen.findViewById<TextView>(R.id.tvNum).text.toString())
        assertEquals("請等我", screen.confirm().getStringExtra("para_select_other_remark"))
    }

    @Test
    fun paymentPreselectsTheFirstAndReturnsTheChosenOne() {
        seedRemarks()
        val screen = open(SelectPaymentActivity::class.java)
        // With no incoming payment the first row is preselected, and choosing another row clears
        // it.
        assertTrue(screen.option(R.id.paymentFlexboxLayout, 0).isSelected)
        screen.option(R.id.paymentFlexboxLayout, 1).performClick()
        assertTrue(!screen.option(R.id.paymentFlexboxLayout, 0).isSelected)
        assertEquals("八達通", screen.confirm().getParcelableExtra<ClsRemark>("para_select_payment")!!.dicValue)
    }

    @Test
    fun pickupRangeShowsItsTextAndReturnsTheChosenOne() {
        seedRemarks()
        val screen = open(SelectTakeRange::class.java) {
            // The incoming range 1502 preselects its row. Rows show their text label, while the
            // result carries the dicValue, here 1000.
            putExtra("para_select_range", remark("1502", "OrderRange", 2, "3000", "3公里內") as android.os.Parcelable)
        }
        assertEquals("1公里內", screen.option(R.id.rangeFlexboxLayout, 0).text.toString())
        assertTrue(screen.option(R.id.rangeFlexboxLayout, 1).isSelected)
        screen.option(R.id.rangeFlexboxLayout, 0).performClick()
        assertEquals("1000", screen.confirm().getParcelableExtra<ClsRemark>("para_select_range")!!.dicValue)
    }

    @Test
    fun emptyPaymentAndRangeListsReturnNothing() {
        // Without seedRemarks, RemarkDao has no rows, so both screens confirm without a payment or
        // range extra.
        assertNull(open(SelectPaymentActivity::class.java).confirm().getParcelableExtra<ClsRemark>("para_select_payment"))
        assertNull(open(SelectTakeRange::class.java).confirm().getParcelableExtra<ClsRemark>("para_select_range"))
    }
}
