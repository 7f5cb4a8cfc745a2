/*
 * Common base for screens, giving each a main-thread coroutine scope, a lazily created loading
 * dialog and a locale-wrapped context.
 */
package app.ui.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.util.LoadingController
import app.util.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Base of every screen: a main-thread coroutine scope cancelled with the screen, the screen as
 * `context` (also reachable as getContext()), one loading dialog, and the saved language applied.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    val context: Context
        @JvmName("contextValue") get() = this

    fun getContext(): Context = this

    val loadingDialog: LoadingController by lazy { LoadingController(this) }

    /**
     * Wrapping the base context here, before onCreate, makes every resource lookup on the screen
     * use the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    /**
     * The dialog is dismissed before the job is cancelled, so a coroutine cut off mid-request
     * cannot leave it on screen.
     */
    override fun onDestroy() {
        loadingDialog.dismiss()
        job.cancel()
        super.onDestroy()
    }
}
