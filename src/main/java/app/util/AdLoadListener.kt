/*
 * Glide listener that, once an ad image has loaded, sets the ad's isLoad flag to 1 and writes the
 * ad back through AdsDao. A failed load leaves the ad unchanged.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.db.AdsDao
import com.symetro.passenger.entity.ClsAds

class AdLoadListener(private val ad: ClsAds, private val context: Context)
    : RequestListener<Drawable?> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable?>?,
        isFirstResource: Boolean
    ): Boolean {
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable?>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        ad.isLoad = 1
        val dao = AdsDao(context)
        val db = dao.writableDatabase
        dao.updateAd(ad, db)
        db.close()
        // Returning true here and in onLoadFailed marks the event as handled, so Glide does not
        // pass the drawable or the failure on to the target.
        return true
    }
}
