/*
 * Decodes the order's route off the main thread, widens the activity's map bounds with every
 * point, then has the activity draw it.
 */
package app.order.confirm

import app.util.PolylineDecoder
import com.symetro.passenger.ui.order.EndTripActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解析路线坐标，加入地图范围并绘制线路
 */
class AddMarkersCoroutine(private val activity: EndTripActivity) {

    suspend fun run() {
        // 获取路线信息
        val routeList = withContext(Dispatchers.Default) {
            // The activity's order must be set before run, or this line throws.
            PolylineDecoder.decodePolyline(activity.order!!.route)
        }

        for (latLng in routeList) {
            activity.boundsBuilder.include(latLng)
        }

        activity.drawRoute(routeList)
    }

}
