/*
 * Holds three fixed map coordinates exposed to Java as static fields, and builds image URLs by
 * appending a type and the name to the image host read from resources.
 */
package app.util

import com.google.android.gms.maps.model.LatLng
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R

object ImageUtils {
    @JvmField
    val southWest = LatLng(22.191346, 113.834454)
    @JvmField
    val northEast = LatLng(22.570505, 114.401694)
    @JvmField
    val center = LatLng(22.319249, 114.169264)

    fun picUrl(imageName: String) = KTApplication.getInstance().getString(R.string.image_host) + "GetImage.aspx?type=Pic&name=" + imageName

    fun adLogoUrl(imageName: String) = KTApplication.getInstance().getString(R.string.image_host) + "GetImage.aspx?type=ADLogo&name=" + imageName

}
