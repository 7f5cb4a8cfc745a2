/*
 * Common base for list fragments: subclasses name a layout and set up its views, and the
 * coroutines they launch are tied to the view's lifetime.
 */
package app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Base of the list fragments: inflates getLayoutId(), then hands the view to initViews; its
 * coroutines run on the main thread and end with the view.
 */
abstract class BaseFragment : Fragment(), CoroutineScope {
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    abstract fun getLayoutId(): Int

    abstract fun initViews(view: View, savedInstanceState: Bundle)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment can get a new view after onDestroyView cancelled the old job, and a cancelled
        // job refuses new coroutines, so a fresh one is made.
        if (job.isCancelled) job = Job()
        // Subclasses always get a bundle, which is empty on first creation.
        initViews(view, savedInstanceState ?: Bundle())
    }

    override fun onDestroyView() {
        job.cancel()
        super.onDestroyView()
    }
}
