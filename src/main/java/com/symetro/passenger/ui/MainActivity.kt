/*
 * Runs the passenger home screen: a map whose centre chooses the pickup point, a tab bar for
 * real-time or appointment orders, a drawer menu and a badge of running orders. When the camera
 * stops, cameraIdleListener either checks the new centre against the service box and starts a
 * geocode lookup, or shows a start address just picked in onActivityResult. Both paths end in
 * requestAddressUpdate, which launches a nearby-car fetch or, offline, restarts a 5 second retry
 * timer. Fields such as startAddress, orderType and appointmentTime are shared with
 * MenuClickListener. Receivers registered in onCreate are unregistered in onDestroy.
 */
package com.symetro.passenger.ui

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Property
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.network.ApiMethods
import app.network.updateDeviceToken
import app.order.socket.OrderSocket
import app.map.nearby.AppointmentTimeSetter
import app.map.nearby.ButtonClickListener
import app.map.nearby.InstallStateListener
import app.map.nearby.LocationNameTask
import app.map.nearby.MemberInfoTask
import app.map.nearby.NearbyCarFetch
import app.map.nearby.ResolutionCompleteListener
import app.map.nearby.RippleAnimatorListener
import app.ui.base.BaseActivity
import app.util.ImageUtils
import app.util.LatLngEvaluator
import app.util.LatLngInterpolator
import app.util.LoginTokenStore
import app.util.MarkerRotationAnimator
import app.util.NetworkHelper
import app.util.DateTimePicker
import app.util.RequestSigner
import app.util.SharedPrefs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.entity.ClsDriver
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.InstallStatus
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

class MainActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Starts at ImageUtils.center; moveToCurrentLocation and cameraIdleListener replace it only
     * with positions inside the service area, while onActivityResult sets it from a picked start
     * address without that check.
     */
    var currentLatLng = ImageUtils.center
    /**
     * Null until an address is resolved or picked; it is cleared whenever the camera settles on a
     * new point or leaves the service area, and MenuClickListener refuses to open the destination
     * picker while it is null.
     */
    var startAddress: ClsAddress? = null
    private var orderCount = 0
    /**
     * Time of the last counted back press in milliseconds; starting at 0 puts the first press far
     * outside the 2500 ms exit window.
     */
    private var lastBackPressTime = 0L
    /**
     * Read from the "check" intent extra; only the value 1 turns on the update check in onCreate
     * and onResume and the listener cleanup in onDestroy.
     */
    private var checkType = 0
    private var googleMap: GoogleMap? = null
    /**
     * Set in onMapReady or after request 1000 is granted; gates the my-location layer, the
     * location button and the last-location lookup.
     */
    private var locationPermitted = false
    /**
     * True from a start address being picked until the next camera-idle event, which then shows
     * the picked address instead of geocoding the map centre.
     */
    private var addressPicked = false
    /**
     * Each job field holds at most one running coroutine; a new launch cancels the previous one so
     * results for an older camera position are dropped.
     */
    private var geocodeJob: Job? = null
    private var nearbyJob: Job? = null
    /**
     * Empty means no reservation time chosen; appointment mode needs a non-empty value before the
     * destination picker opens, and clearOrderReceiver resets it to empty.
     */
    var appointmentTime: String? = ""
    /**
     * Lets the downloaded-update snackbar appear at most once per activity instance, since
     * onResume counts it down from 1 to 0.
     */
    private var retryCount = 1
    /**
     * 1 is the real-time tab and 2 the appointment tab, as set by MenuClickListener; copied into
     * the new order and used to choose the location button margin.
     */
    var orderType = 1
    /**
     * Filled by the drawer's phone items before callServicePhone runs; dialServicePhone does
     * nothing while it is empty.
     */
    var callPhoneNumber = ""

    private val locationClientLazy =
        lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val locationClient by locationClientLazy

    /**
     * Every marker created by addDriverMarker is appended here.
     */
    val markers = ArrayList<Marker>()

    //中心标记跳动动画
    private val animatorSetLazy = lazy {
        // Built on first access, which onCreate triggers after setContentView, so ivMarker already
        // exists; each half of the jump takes 200 ms, 400 ms in total.
        val duration = 200L
        // Converts 15 dp to pixels with rounding; at density 3 this is (45 + 0.5).toInt() = 45 px
        // of upward travel.
        val marginTop =
            (15 * context.resources.displayMetrics.density + 0.5f).toInt()
        val bounceUp =
            ObjectAnimator.ofFloat(ivMarker, "translationY", 0F, ivMarker.translationY - marginTop)
        bounceUp.interpolator = DecelerateInterpolator()
        bounceUp.duration = duration

        val bounceDown =
            ObjectAnimator.ofFloat(ivMarker, "translationY", ivMarker.translationY - marginTop, 0F)
        bounceDown.interpolator = AccelerateInterpolator()
        bounceDown.duration = duration
        val animatorSet = AnimatorSet()
        // The rise decelerates and the fall accelerates; before() makes the fall start only once
        // the rise ends, so the marker lands back at translation 0.
        animatorSet.play(bounceUp).before(bounceDown)
        animatorSet
    }

    val animatorSet by animatorSetLazy

    //用于检查新版本
    private val appUpdateManagerLazy = lazy {
        // Created only on first access, which happens only when checkType is 1.
        AppUpdateManagerFactory.create(this)
    }
    val appUpdateManager by appUpdateManagerLazy

    val installListenerLazy = lazy {
        InstallStateListener(this)
    }
    private val installListener by installListenerLazy

    private val timePickerLazy = lazy {
        DateTimePicker(context)
    }
    val timePicker by timePickerLazy

    // 倒计时结束后重新请求乘车地址
    val countDownTimer = object : CountDownTimer(5000L, 1000L) {
        // Ticks are ignored; 5 seconds after start, onFinish calls requestAddressUpdate, which
        // starts this timer again if still offline, giving one retry every 5 seconds.
        override fun onTick(l: Long) {}

        override fun onFinish() {
            requestAddressUpdate()
        }
    }

    private val cameraIdleListener = GoogleMap.OnCameraIdleListener {
        // addressPicked tells a camera move made by onActivityResult's moveCamera apart from one
        // made by the user dragging the map.
        if (!addressPicked) {
            val gMap = googleMap ?: return@OnCameraIdleListener
            // 地图移动后的停止时调用
            tvMessage.visibility = View.VISIBLE
            // The target is the camera centre, which the bottom padding set in setupMap shifts
            // within the view.
            val newLatLng = gMap.cameraPosition?.target

            if (newLatLng == null) {
                tvMessage.text = getString(R.string.pls_move_map)
                tvStartPoint.text = getString(R.string.error_get_location)
            } else {
                // A centre outside the service box leaves currentLatLng unchanged and shows the
                // out-of-range text.
                if (isInServiceArea(newLatLng)) {
                    //当前位置在服务区域内
                    currentLatLng = newLatLng
                    tvMessage.text = getString(R.string.loading)
                    tvStartPoint.text = getString(R.string.getting_address)
                    val latitude = newLatLng.latitude
                    val longitude = newLatLng.longitude
                    // Offline, only the toast appears here, but requestAddressUpdate below still
                    // runs and starts the retry timer.
                    if (!NetworkHelper.isNetworkAvailable(context, false)) {
                        Toast.makeText(
                            KTApplication.getInstance(),
                            R.string.please_check_network,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Clearing startAddress first blocks the destination picker until a fresh
                        // address arrives; cancelling the old job keeps only the lookup for this
                        // centre.
                        startAddress = null
                        geocodeJob?.cancel()
                        geocodeJob = null
                        geocodeJob = launch {
                            LocationNameTask(
                                this@MainActivity,
                                latitude,
                                longitude
                            ).run()
                        }
                    }
                    // Runs in both the online and offline cases, so nearby cars refresh or the
                    // retry timer starts.
                    requestAddressUpdate()
                } else {
                    //当前位置不在服务区域
                    startAddress = null
                    tvMessage.text = getString(R.string.pls_move_map)
                    tvStartPoint.text = getString(R.string.not_in_service_range)
                }
            }
        } else {
            // Bounces the centre marker; RippleAnimatorListener, attached in onCreate, receives
            // the animation's events.
            animatorSet.start()

            //用户手动选择起点后刷新显示
            val start = startAddress?.issuerLocation ?: ""
            // An empty picked address text leaves the address fields as they were.
            if (start.isNotEmpty()) {
                val startPoint = String.format(getString(R.string.formatter_start), start)
                // The colour span runs from index 1 up to start.length + 4, exclusive; for a 10
                // character address that is indices 1 to 13 of the formatted text.
                val spannableString = SpannableString(startPoint)
                //匹配两个特殊符号中间的颜色
                spannableString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_app)),
                    1,
                    start.length + 4,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                tvStartPoint.text = spannableString
                tvMessage.visibility = View.VISIBLE
                tvMessage.text = start
            }
            // Reset so the next idle event, from a user drag, geocodes the new centre again.
            addressPicked = false
            requestAddressUpdate()
        }
    }

    /**
     * Kind 0 opens the drawer, kind 1 handles the tab and address bar, kind 2 the drawer items;
     * the same class serves all three listeners below.
     */
    private val menuClickListener = MenuClickListener(0,this)
    @SuppressLint("MissingPermission")
    private val locationClickListener = View.OnClickListener {
        //跳转我的当前位置
        if (locationPermitted) {
            // Without location permission a tap does nothing; a null last location is ignored,
            // otherwise the camera animates there at zoom 16.
            locationClient.lastLocation
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { location: Location? ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        val latLng = LatLng(location.latitude, location.longitude)
                        googleMap?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                latLng,
                                16f
                            )
                        )
                    }
                }
        }
    }
    private val drawerItemClickListener = MenuClickListener(2,this)
    private val tabClickListener = MenuClickListener(1,this)
    //监听自定义订单状态改变通知
    private val orderRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as 0 and is ignored; only statuses 3, 4, 5 and 21 reload the
            // running orders, for both the refresh and cancel actions this receiver is registered
            // for.
            val orderStatus = intent?.getIntExtra("para_order_status", 0) ?: 0
            when (orderStatus) {
                3,
                4,
                5,
                21 -> loadOrderList()
            }
        }
    }
    //清除订单信息
    private val clearOrderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Resets the form to real-time mode; callOnClick on tvRealTime runs tabClickListener,
            // which also sets orderType to 1, restores the tab styles and hides the time field.
            appointmentTime = ""
            orderType = 1
            tvRealTime.callOnClick()
            tvAppointmentTime.text = ""
            tvEndPoint.text = ""
        }
    }
    //上传设备token
    private val uploadTokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Needs the token extra and a stored user with a non-empty passengerID; otherwise it
            // returns without sending anything.
            if (intent == null || !intent.hasExtra("para_device_token")) return

            val user = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null) ?: return
            if (user.passengerID.isNotEmpty()) {
                val deviceToken = intent.getStringExtra("para_device_token") ?: return
                launch {
                    // The request runs on the IO dispatcher; the signature is built from the same
                    // three values that are sent, and the call's result is not read.
                    withContext(Dispatchers.IO) {
                        val passengerId = ApiMethods.getPassengerId()
                        val passengerToken = ApiMethods.getPassengerToken()
                        ApiMethods.apiCall {
                            updateDeviceToken(
                                passengerId,
                                passengerToken,
                                RequestSigner.sign(
                                    mapOf(
                                        "Passenger_ID" to passengerId,
                                        "Passenger_Token" to passengerToken,
                                        "Device_Token" to deviceToken
                                    )
                                ),
                                deviceToken
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Only RESULT_OK with data is handled, and only for code 116, which MenuClickListener uses for
     * both address pickers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                116 -> { //选择地址之返回接收到的数据
                    val pickedAddress = data.getParcelableExtra<ClsAddress>(
                        "para_issue_address"
                    )
                    // A missing type extra defaults to 3, so such a result is treated as a start
                    // address.
                    when (data.getIntExtra(
                        "para_issue_address_type",
                        3
                    )) {
                        3 -> { //选择出发地点
                            // 选择起点之后停止获取乘车地址定时器
                            addressPicked = true
                            // validateAddress in mode 0 always passes, so a non-null picked
                            // address is accepted.
                            if (pickedAddress != null && validateAddress(pickedAddress, 0)) {
                                startAddress = pickedAddress
                                tvStartPoint.text = startAddress?.issuerLocation
                                currentLatLng =
                                    LatLng(startAddress!!.latitude, startAddress!!.longitude)
                                countDownTimer.cancel()
                                // This camera move ends in an idle event that cameraIdleListener
                                // routes to the picked-address branch, because addressPicked is
                                // already true.
                                googleMap?.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        currentLatLng, 16f
                                    )
                                )
                            }
                        }
                        4 -> { //选择终点
                            // Mode 2 rejects a destination whose id equals the start address id.
                            if (pickedAddress != null && validateAddress(pickedAddress, 2)) {
                                // Shadows the field; with no start address the picked destination
                                // is dropped and the method returns.
                                val startAddress = startAddress ?: return
                                // Every order built here has the same fixed values; only
                                // orderType, the two points and reserveTime vary.
                                val order = ClsOrder()
                                order.issueType = 0
                                order.orderType = orderType
                                order.startPoint = startAddress
                                order.endPoint = pickedAddress
                                order.publishSeq = 2
                                order.amount = 0
                                order.minAmount = 0
                                order.stations = 0
                                order.returnTrip = false
                                order.remarkTag = order.allRemarkTag
                                // Copies appointmentTime as text; clearOrderReceiver resets it to
                                // an empty string.
                                order.reserveTime = "$appointmentTime"
                                // The order only goes to OrderConfirmActivity as a Parcelable
                                // extra; nothing is sent to the server here.
                                startActivity(
                                    Intent(
                                        context,
                                        OrderConfirmActivity::class.java
                                    ).apply {
                                        putExtra("para_order", order as android.os.Parcelable)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only closes an open drawer; with the drawer closed, the double-press exit is handled in
     * onKeyDown.
     */
    override fun onBackPressed() {
        val isOpen = dlDrawerMenu.isDrawerOpen(nvMenu)
        if (isOpen) {
            dlDrawerMenu.closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The "check" extra decides whether the update check below and in onResume runs.
        val intent = intent
        if (intent != null && intent.hasExtra("check")) {
            checkType = intent.getIntExtra("check", 0)
        }

        //默认选中即时出行
        rlRealTime.isSelected = true
        // Locked closed so it cannot be swiped open; the menu icon still opens it in code through
        // menuClickListener.
        dlDrawerMenu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        //计算地址文字宽度
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // 40 dp per side with rounding; on a 1080 px screen at density 2.75 the margin is (110 +
        // 0.5).toInt() = 110, so maxWidth is 1080 - 220 = 860 px.
        val twoSideMargin = (40 * context.resources.displayMetrics.density + 0.5f).toInt()

        this.tvMessage.maxWidth = screenWidth - 2 * twoSideMargin

        //初始化地图
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later; until then googleMap is null and the map calls in this class do
        // nothing.
        mapFragment.getMapAsync(this)


        this.ivMenu.setOnClickListener(menuClickListener)
        this.ivLocation.setOnClickListener(locationClickListener)

        /*
        * 左菜单的点击事件处理*/
        this.llUserName.setOnClickListener(drawerItemClickListener)
        this.tvOrders.setOnClickListener(drawerItemClickListener)
        this.tvNews.setOnClickListener(drawerItemClickListener)
        this.tvReports.setOnClickListener(drawerItemClickListener)
        this.tvCall.setOnClickListener(drawerItemClickListener)
        this.tvHotLine.setOnClickListener(drawerItemClickListener)
        this.tvSetting.setOnClickListener(drawerItemClickListener)

        /*
        * 地址栏的点击事件处理*/
        this.tvRealTime.setOnClickListener(tabClickListener)
        this.tvAppointment.setOnClickListener(tabClickListener)
        this.tvAppointmentTime.setOnClickListener(tabClickListener)
        this.tvStartPoint.setOnClickListener(tabClickListener)
        this.tvEndPoint.setOnClickListener(tabClickListener)
        this.ivExchangePoint.setOnClickListener(tabClickListener)

        //进行中的订单
        this.llOrderCount.setOnClickListener(tabClickListener)

        //中心标记跳动动画
        animatorSet.addListener(RippleAnimatorListener(this))

        // Member info is fetched only if the network is up at creation; nothing here retries it
        // later.
        if (NetworkHelper.isNetworkAvailable(context, false)) {
            launch { MemberInfoTask(this@MainActivity).run() }
        }

        //注册广播接收器
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        // Each receiver registered here is unregistered in onDestroy through the same
        // LocalBroadcastManager.
        broadcastManager.registerReceiver(
            clearOrderReceiver,
            IntentFilter("com.symetro.passenger.clear.send.order.info")
        )
        broadcastManager.registerReceiver(
            orderRefreshReceiver,
            IntentFilter("com.symetro.passenger.refreshorder").apply { addAction("com.symetro.passenger.cancelorder") }
        )
        broadcastManager.registerReceiver(
            uploadTokenReceiver,
            IntentFilter("com.symetro.passenger.upload_token")
        )
        // Paired with disconnect(true) on the double-back exit in onKeyDown.
        OrderSocket.instance.connect()

        // Only checkType 1 requests update info, and ResolutionCompleteListener handles the answer
        // on the main thread.
        if (checkType == 1) {
            //检查新版本
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener(
                    TaskExecutors.MAIN_THREAD,
                    ResolutionCompleteListener(this)
                )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the bounce animation, the retry timer and the nearby-car job so they cannot touch
        // views after destruction.
        animatorSet.cancel()
        countDownTimer.cancel()
        nearbyJob?.cancel()
        nearbyJob = null
        //取消注册
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.unregisterReceiver(clearOrderReceiver)
        broadcastManager.unregisterReceiver(orderRefreshReceiver)
        broadcastManager.unregisterReceiver(uploadTokenReceiver)
        //取消安装状态监听
        if (checkType == 1) {
            // Uses the same checkType condition as the update check in onCreate.
            appUpdateManager.unregisterListener(installListener)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // With the drawer open, back goes on to onBackPressed, which closes the drawer.
                if (event?.action == KeyEvent.ACTION_DOWN && !dlDrawerMenu.isDrawerOpen(nvMenu)) {
                    // 快速点击后退按钮，关闭App
                    val currentTime = System.currentTimeMillis()
                    // Presses at 10000 and 12000 ms are 2000 ms apart, within 2500, so the app
                    // exits; at 13000 ms the gap is 3000, so the toast shows again and the window
                    // restarts from that press.
                    if (currentTime - lastBackPressTime <= 2500) {
                        // shutdown the socket
                        OrderSocket.instance.disconnect(true)
                        exitProcess(0)
                    } else {
                        Toast.makeText(KTApplication.getInstance(), R.string.exit, Toast.LENGTH_SHORT)
                            .show()
                        lastBackPressTime = System.currentTimeMillis()
                        // The first press is consumed, so the activity does not finish.
                        return true
                    }
                }
            }
        }
        // Other keys, and back with the drawer open, fall through to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onMapReady(gMap: GoogleMap) {
        googleMap = gMap

        // check location permission before change location setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this.context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                locationPermitted = true
            } else {
                // The answer arrives in onRequestPermissionsResult with code 1000; meanwhile
                // setupMap and moveToCurrentLocation below run without location and centre on
                // currentLatLng.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1000)
            }
        }

        setupMap()

        moveToCurrentLocation()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1000 -> {
                // Reset first so a denial, or an empty result from a cancelled request, leaves
                // location features off.
                locationPermitted = false
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true
                    // Calling setupMap again turns on the my-location layer now that permission is
                    // held, then the camera re-centres on the device.
                    setupMap()
                    moveToCurrentLocation()
                }
            }
            // Code 1001 comes from callServicePhone.
            1001 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialServicePhone()
                } else {
                    Toast.makeText(KTApplication.getInstance(), R.string.Access_Call_Phone_Fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //加载订单和用户信息
        loadOrderList()
        // Both refresh on every resume, so changes made in other screens show on return.
        showUserProfile()

        if (checkType == 1) {
            //检查是否新版本升级
            try {
                appUpdateManager.appUpdateInfo
                    .addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                        //The SnackBar should be appeared when state is DOWNLOADED
                        if (it.installStatus() == InstallStatus.DOWNLOADED) {
                            // With retryCount starting at 1, only the first resume that sees a
                            // downloaded update shows the snackbar.
                            if (retryCount > 0) {
                                retryCount--
                                showUpdateSnackbar()
                            }
                        }
                    }
            } catch (e: Exception) {
                // A failure while requesting update info is printed and the screen carries on.
                e.printStackTrace()
            }
        }
    }

    /**
     * The bottom margin is 174 dp in real-time mode, matching the map padding in setupMap, and 224
     * dp in appointment mode where tvAppointmentTime also shows; at density 3 these are 522 and
     * 672 px.
     */
    fun updateLocationButtonMargin() {
        val buttonParams = ivLocation.layoutParams as RelativeLayout.LayoutParams
        if (orderType == 1) {
            val bottomMargin = (174 * context.resources.displayMetrics.density + 0.5f).toInt()
            buttonParams.setMargins(0, 0, 0, bottomMargin)
            ivLocation.layoutParams = buttonParams
        } else {
            val bottomMargin2 = (224 * context.resources.displayMetrics.density + 0.5f).toInt()
            buttonParams.setMargins(0, 0, 0, bottomMargin2)
            ivLocation.layoutParams = buttonParams
        }
    }

    @SuppressLint("MissingPermission")
    fun dialServicePhone() {
        // Expects CALL_PHONE to be held, which callServicePhone checks first; a SIM state of
        // unknown or absent shows a toast instead of dialling.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = telephonyManager.simState
        if (simState == TelephonyManager.SIM_STATE_UNKNOWN || simState == TelephonyManager.SIM_STATE_ABSENT) {
            Toast.makeText(KTApplication.getInstance(), R.string.please_check_your_sim_card, Toast.LENGTH_SHORT).show()
        } else {
            if (callPhoneNumber.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$callPhoneNumber"))
                startActivity(intent)
            }
        }
    }

    fun validateAddress(address: ClsAddress, validateEnd: Int): Boolean {
        // Mode 0 leaves end empty, so it always returns true; mode 2 compares the picked id with
        // startAddress's id, so start "A" and destination "A" show a toast and return false; any
        // other mode also returns true.
        val start = if (validateEnd == 0) {
            address.id
        } else {
            startAddress?.id ?: ""
        }
        val end = if (validateEnd == 2) {
            address.id
        } else {
            ""
        }

        if (start.isNotEmpty() && end.isNotEmpty() && start == end) {
            Toast.makeText(KTApplication.getInstance(), R.string.start_not_same_end, Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    @SuppressLint("MissingPermission")
    fun moveToCurrentLocation() {
        if (locationPermitted) {
            // The camera moves once the task completes, successful or not; a null or out-of-area
            // location leaves currentLatLng unchanged, so the camera goes back to the previous
            // point.
            locationClient.lastLocation.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val location = task.result
                    if (location != null) {
                        val latLng = LatLng(location.latitude, location.longitude)
                        if (isInServiceArea(latLng)) {
                            currentLatLng = latLng
                        }
                    }
                }
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16f))
            }
        } else {
            // Without permission the camera simply centres on currentLatLng at zoom 16.
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16f))
        }
    }

    fun showUserProfile() {
        // With no stored user, the name and avatar stay as they were.
        val user = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null) ?: return
        this.tvName.text = user.nickName
        val activityRef = this.context

        // Clearing first cancels any earlier load into ivHeader so it cannot overwrite the image
        // set below.
        Glide.with(activityRef).clear(this.ivHeader)
        if (user.logo.isEmpty()) {
            this.ivHeader.setImageResource(R.drawable.icon_profile)
        } else {
            Glide.with(activityRef)
                .load(ImageUtils.picUrl(user.logo))
                .apply(RequestOptions().transform(CircleCrop()))
                .placeholder(R.drawable.icon_profile)
                .into(this.ivHeader)
        }
    }

    fun loadOrderList() {
        // Offline nothing is requested, and the badge keeps its old value.
        if (NetworkHelper.isNetworkAvailable(context, false)) { //获取进行中的订单数量
            launch {
                val result = withContext(Dispatchers.IO) {
                    ApiMethods.getOrderList(
                        100,
                        1,
                        "21,3"
                    )
                }
                // Only status "1" is processed; other results are ignored.
                if (result.status == "1") {
                    try {
                        // OrderListTypeToken keeps the element type ClsOrder, so Jackson builds
                        // ClsOrder objects; a failed cast or conversion is caught and printed, and
                        // the stored list stays as it was.
                        val jsonResult = result.jsonResult as Map<String, Any>
                        val orders = ObjectMapper().convertValue(
                            jsonResult["Orders"],
                            OrderListTypeToken()
                        )
                        LoginTokenStore.saveOrders(orders)
                        updateOrderCount()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    fun isInServiceArea(latLng: LatLng): Boolean {
        val latitude = latLng.latitude
        val longitude = latLng.longitude
        // Uses strict comparisons, so a point lying exactly on an edge of the box, such as a
        // latitude equal to southWest.latitude, counts as outside.
        return latitude > ImageUtils.southWest.latitude
                && latitude < ImageUtils.northEast.latitude
                && longitude > ImageUtils.southWest.longitude
                && longitude < ImageUtils.northEast.longitude
    }

    @SuppressLint("MissingPermission")
    fun setupMap() {
        // Called from onMapReady and again after permission is granted; it returns until the map
        // exists.
        if (googleMap == null) return

        // Bottom padding of 174 dp, rounded to pixels, moves the camera centre and so the picked
        // point.
        googleMap?.setPadding(
            0, 0, 0,
            (174 * context.resources.displayMetrics.density + 0.5f).toInt()
        )
        googleMap?.uiSettings?.isRotateGesturesEnabled = false
        googleMap?.uiSettings?.isMapToolbarEnabled = false
        googleMap?.uiSettings?.isTiltGesturesEnabled = false
        googleMap?.uiSettings?.isMyLocationButtonEnabled = false
        googleMap?.uiSettings?.isIndoorLevelPickerEnabled = false
        googleMap?.isBuildingsEnabled = false
        googleMap?.isIndoorEnabled = false
        googleMap?.uiSettings?.isScrollGesturesEnabledDuringRotateOrZoom = false
        // Zoom stays between 10 and 18; the zoom-16 moves elsewhere fall inside this range.
        googleMap?.setMinZoomPreference(10f)
        googleMap?.setMaxZoomPreference(18f)

        if (locationPermitted) {
            // Turned on only with permission; the second call after a grant enables it.
            googleMap?.isMyLocationEnabled = true
        }

        // 当手指离开地图屏幕后监听
        googleMap?.setOnCameraIdleListener(cameraIdleListener)

        // 当地图开始滑动的时候触发
        googleMap?.setOnCameraMoveStartedListener {
            // Any start of camera movement stops the bounce, the retry timer and the nearby-car
            // fetch so work for the old centre ends; the idle listener starts fresh work.
            animatorSet.cancel()
            countDownTimer.cancel()
            nearbyJob?.cancel()
            nearbyJob = null
            tvMessage.visibility = View.GONE
        }
    }

    fun requestAddressUpdate() {
        if (!NetworkHelper.isNetworkAvailable(context, false)) {
            // Cancel then start restarts the 5 second countdown from its full length; onFinish
            // calls this method again, so retries continue while offline.
            countDownTimer.cancel()
            countDownTimer.start()
            tvMessage.text = getString(R.string.pls_move_map)
            tvStartPoint.text = getString(R.string.error_get_location)
            return
        }
        // Outside the service area nothing is fetched and no timer runs.
        if (isInServiceArea(currentLatLng)) {
            nearbyJob?.cancel()
            nearbyJob = null
            nearbyJob = launch { NearbyCarFetch(this@MainActivity).invoke() }
        }
    }

    fun showUpdateSnackbar() {
        try { // Creates and shows a Snackbar
            // LENGTH_INDEFINITE keeps the snackbar up until its action is used or it is dismissed.
            val snackbar = Snackbar.make(
                findViewById(R.id.dlDrawerMenu),
                R.string.update_downloaded,
                Snackbar.LENGTH_INDEFINITE
            )

            snackbar.setAction(R.string.update_reload, ButtonClickListener(this))

            // The tint reaches into the snackbar's first child view; any exception while building
            // or showing the snackbar is caught and printed.
            val yellowColor = ContextCompat.getColor(this, R.color.color_yellow)
            ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout)
                .actionView.setTextColor(yellowColor)
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun updateOrderCount() {
        // The count comes from the list that loadOrderList stored.
        orderCount = LoginTokenStore.getOrders().size
        updateLocationButtonMargin()
        if (orderCount > 0) { //显示进行中订单数量
            llOrderCount.visibility = View.VISIBLE
            val message =
                String.format(
                    getString(R.string.order_count),
                    orderCount
                )
            // The span runs from index 2 to the digit count plus 4, exclusive: 7 orders colour
            // indices 2 to 4, 12 orders indices 2 to 5.
            val spannableString = SpannableString(message)
            //匹配两个特殊符号中间的颜色
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_app)),
                2,
                orderCount.toString().length + 4,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            tvOrderCount.text = spannableString
        } else {
            // Hidden at zero, so llOrderCount can only be tapped with at least one stored order.
            llOrderCount.visibility = View.GONE
        }
    }

    fun addDriverMarker(model: ClsDriver) {
        if (googleMap != null) { // Add a marker
            // taxiType 2 gets a green car, 3 a blue one and any other value a red one.
            val markerIcon = when (model.taxiType) {
                2 -> R.drawable.map_green_car
                3 -> R.drawable.map_blue_car
                else -> R.drawable.map_red_car
            }
            val marker = googleMap!!.addMarker(
                MarkerOptions()
                    .position(LatLng(model.latitude, model.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon))
            )
            // Slot 0 holds driverID; slot 1 starts as "" and later holds the move animator set by
            // animateMarkerTo, whose as? cast reads "" as no animator.
            marker.tag = mutableMapOf("Marker" to arrayOf<Any>(model.driverID, ""))
            markers.add(marker)
        }
    }

    /**
     * Slot 1 of the tag array keeps the running move animator. If the marker is
     * already at finalPosition, nothing runs.
     */
    fun animateMarkerTo(marker: Marker, finalPosition: LatLng) {
        if (googleMap == null || marker.position == finalPosition) return

        val latLngInterpolator = LatLngInterpolator.SphericalInterpolator()
        try {
            // The casts need the tag shape set by addDriverMarker; a marker without it throws
            // here, and the catch below prints the error.
            val tag = marker.tag as Map<*,*>
            val tagValues = tag["Marker"] as Array<Any?>
            val markerAnim = tagValues[1] as? ObjectAnimator
            // Cancelling the previous move lets the new one start from wherever the marker
            // stopped, since startPosition is read after the cancel.
            markerAnim?.cancel()

            val startPosition = marker.position
            //旋转动画
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            // The rotation runs linearly for 2000 ms, while the move below lasts 6000 ms, so the
            // car faces its heading well before it arrives.
            valueAnimator.duration = 2000
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener(MarkerRotationAnimator(marker, startPosition, finalPosition))
            valueAnimator.start()
            //位移动画
            val property = Property.of(Marker::class.java, LatLng::class.java, "position")
            val objectAnimator = ObjectAnimator.ofObject(marker, property, LatLngEvaluator(latLngInterpolator), finalPosition)
            // Stored back into slot 1 so the next call can cancel it.
            tagValues[1] = objectAnimator
            marker.tag = tag
            objectAnimator.duration = 6000
            objectAnimator.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun pickAppointmentTime() {
        // Opens the reservation time picker on appointmentTime when set, else on the default time.
        timePicker.show(AppointmentTimeSetter(this))
        val hour = appointmentTime
        if (!hour.isNullOrEmpty()) {
            timePicker.selectDateTime(hour)
        } else {
            timePicker.selectDefaultTime()
        }
    }

    companion object {

        fun callServicePhone(activity: MainActivity) {
            //拨打电话
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android M and later the call permission is checked at run time; when it is
                // missing, request 1001 makes onRequestPermissionsResult dial after a grant or
                // show a toast after a denial. Earlier versions dial directly.
                val permission = ContextCompat.checkSelfPermission(
                    activity.context,
                    Manifest.permission.CALL_PHONE
                )
                // If do not have permission, then request it.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 1001)
                } else {
                    activity.dialServicePhone()
                }
            } else {
                activity.dialServicePhone()
            }
        }

    }
}
