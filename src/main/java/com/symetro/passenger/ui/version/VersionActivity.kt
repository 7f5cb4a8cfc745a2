/*
 * Runs the launch sequence in one coroutine. On an IO context it sends the installed version name,
 * fetches the full base info and writes its ads, remarks and settings into the local tables
 * through the three DAOs. It then blocks on each ad image's preload. Only after that whole block
 * returns does it ask the Play update manager for update info, handing this activity to both the
 * success and the failure listener. showUpdateDialog, a companion function taking the activity, is
 * the step that starts LoadingActivity and finishes this screen.
 */
package com.symetro.passenger.ui.version

import android.content.Intent
import android.os.Bundle
import app.db.AdsDao
import app.db.RemarkDao
import app.db.SysSettingDao
import app.network.ApiMethods
import app.network.checkAppVersion
import app.network.getBaseInfo
import app.ui.base.BaseActivity
import app.ui.version.VersionCompleteListener
import app.ui.version.VersionFailureListener
import app.util.AdLoadListener
import app.util.ImageUtils
import com.bumptech.glide.Glide
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.symetro.passenger.entity.ClsAds
import com.symetro.passenger.entity.ClsRemark
import com.symetro.passenger.entity.ClsSysSetting
import com.symetro.passenger.ui.loading.LoadingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launcher: checks the app version, stores the base info (ads, remarks, settings), preloads the ad
 * images, then runs the Play immediate-update check before going on to the splash screen.
 */
class VersionActivity : BaseActivity() {

    /**
     * Assigned inside the coroutine only after the IO work ends, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var updateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The steps below run in order in this one coroutine, so a slow image preload delays the
        // update check and leaving this screen.
        launch {
            withContext(Dispatchers.IO) {
                val id = ApiMethods.getPassengerId()
                val token = ApiMethods.getPassengerToken()
                // versionName can be null, and then an empty string is sent as CurrentVer.
                val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                ApiMethods.apiCall {
                    // A sorted map iterates by key, so the parameters come out in key order
                    // whatever order they are written in.
                    checkAppVersion(id, token, sortedMapOf<String, Any>("Passenger_ID" to id, "Passenger_Token" to token,
                        "OSType" to 2, "CurrentVer" to version), 2, version)
                }
                // The DAOs keep no newest Update_Date, so the full base info is asked for every time.
                val result = ApiMethods.apiCall {
                    getBaseInfo(id, token, sortedMapOf<String, Any>("Passenger_ID" to id, "Passenger_Token" to token,
                        "AD_UpdateDateTime" to "", "Remark_UpdateDateTime" to ""), "", "")
                }
                // Declared outside the try so the preload loop still runs over whatever ads were
                // parsed; it stays empty when the call fails or Ads is absent.
                val list = ArrayList<ClsAds>()
                // Only status "1" counts as success; any other status skips storage and
                // preloading.
                if (result.status == "1") {
                    try {
                        // If jsonResult is not a map, this cast throws and the catch below handles
                        // it.
                        val jsonResult = result.jsonResult as Map<String, Any>
                        val mapper = ObjectMapper()
                        // Jackson's convertValue returns null for a missing key, so an absent
                        // section becomes an empty list rather than an error.
                        list.addAll(mapper.convertValue(jsonResult["Ads"], object : TypeReference<List<ClsAds>>() {}) ?: listOf())
                        val remarks = mapper.convertValue(jsonResult["Remarks"], object : TypeReference<List<ClsRemark>>() {}) ?: listOf()
                        val settings = mapper.convertValue(jsonResult["SysSettings"], object : TypeReference<List<ClsSysSetting>>() {}) ?: listOf()
                        // All three tables are in passenger.db, so one connection serves every DAO.
                        val db = AdsDao(context).writableDatabase
                        // All three syncs share db, and it is closed only after the last one;
                        // closing it earlier would hand the later DAOs a closed connection.
                        AdsDao(context).sync(list, db)
                        RemarkDao(context).sync(remarks, db)
                        SysSettingDao(context).sync(settings, db)
                        db.close()
                    } catch (t: Throwable) {
                        // A failure in parsing or storing is only logged, and the launch still
                        // goes on to the preloads and the update check.
                        t.printStackTrace()
                    }
                }
                // Each loaded image marks its ad IsLoad = 1. The preloads are waited for here, so the
                // splash screen's query already sees the ads whose images arrived.
                for (ad in list) {
                    // Ads flagged for deletion are not preloaded.
                    if (!ad.isDelete) {
                        try {
                            // submit().get() blocks this IO thread until the image loads or fails;
                            // a failure's exception is logged and the loop moves on to the next
                            // ad.
                            Glide.with(applicationContext).load(ImageUtils.adLogoUrl(ad.pic))
                                .listener(AdLoadListener(ad, applicationContext)).submit().get()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Created after the IO block, back on the coroutine's own context.
            updateManager = AppUpdateManagerFactory.create(context)
            // Which listener runs depends on whether the update info could be fetched; both hold
            // this activity.
            updateManager.appUpdateInfo.addOnSuccessListener(VersionCompleteListener(this@VersionActivity))
                .addOnFailureListener(VersionFailureListener(this@VersionActivity))
        }
    }

    companion object {
        /**
         * Goes on to the splash screen and closes this one.
         */
        fun showUpdateDialog(activity: VersionActivity) {
            // finish() after startActivity removes this screen from the back stack, so pressing
            // back on the splash screen does not return here.
            activity.startActivity(Intent(activity, LoadingActivity::class.java))
            activity.finish()
        }
    }
}
