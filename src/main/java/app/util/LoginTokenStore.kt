/*
 * Reads the stored user from shared preferences on every call and derives the passenger id, access
 * token and orders, falling back to empty values when no user is stored.
 */
package app.util

import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsUser

object LoginTokenStore {
    fun getPassengerId(): String = getCurrentUser()?.passengerID ?: ""
    fun getAccessToken(): String = getCurrentUser()?.accessToken ?: ""
    fun getOrders(): ArrayList<ClsOrder> = getCurrentUser()?.orders ?: ArrayList()

    fun getCurrentUser(): ClsUser? =
        SharedPrefs("KT_Keeper_User").get<ClsUser?>(null)

    /**
     * Does nothing when no user is stored; a null list is saved as empty.
     */
    fun saveOrders(orders: ArrayList<ClsOrder>?) {
        getCurrentUser()?.apply {
            this.orders = orders ?: ArrayList()
            SharedPrefs("KT_Keeper_User").put(this)
        }
    }
}
