/*
 * Lets the user pick an address, either from recently saved entries read through AddressDao or
 * from Places autocomplete predictions for the typed text. onCreate loads up to 50 recent rows,
 * sets up the list, and attaches the text watcher, item listener and scroll listener. Typing
 * non-empty text switches to the search panel and sends a prediction request. Clearing the text
 * reloads the saved list. An item action deletes the entry, returns it as the result, or opens
 * LocationMapActivity; when latitude or longitude is 0.0, the place is fetched first to get
 * coordinates. One session token spans the autocomplete requests and the fetch that follows, and
 * is dropped when that fetch ends.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.list.adapter.AddressAdapter
import app.db.AddressDao
import app.listener.OnItemActionListener
import app.ui.base.BaseActivity
import app.home.select.AddressSearchFailureListener
import app.home.select.AddressSearchSuccessListener
import app.util.ShowKeyboardTask

import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.ui.map.LocationMapActivity
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient

import kotlinx.android.synthetic.main.activity_select_address.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SelectAddressActivity: BaseActivity() {

	/**
	 * Created on the first non-empty query and reset to null when a fetch succeeds or fails, so
	 * the next query starts a new session.
	 */
	private var sessionToken: AutocompleteSessionToken? = null
	/**
	 * Only reached from listeners attached in onCreate after Places.initialize has run.
	 */
	private val placesClient: PlacesClient by lazy {
		Places.createClient(context)
	}

	/**
	 * Read from the launching intent. Values 3 and 4 pick their own field icons and any other
	 * value picks the default icon. It is echoed back in every result or map intent.
	 */
	private var addressType: Int = 0

	lateinit var adapter: AddressAdapter
	/**
	 * Positions passed to the item listener index into this list, so it must stay in step with the
	 * adapter after each change.
	 */
	var dataList: ArrayList<ClsAddress> = arrayListOf()

	private val repository: AddressDao by lazy {
		AddressDao(context)
	}

	/**
	 * Each holds the token of the latest request of its kind, so the earlier request can be
	 * cancelled before a new one starts.
	 */
	private var searchCancellation: CancellationTokenSource? = null
	private var fetchCancellation: CancellationTokenSource? = null

	/**
	 * Pairs with the slide-in in onCreate, so the screen slides out to the bottom on every exit,
	 * including after setResult.
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
	}

	/**
	 * Refills dataList in place with up to 50 recent rows and shows only the list panel.
	 */
	fun loadAddresses() {
		dataList.clear()
		dataList.addAll(repository.queryRecent(50))
		adapter.notifyDataSetChanged()
		llSearch.visibility = View.GONE
		llNoData.visibility = View.GONE
		rvAddress.visibility = View.VISIBLE
	}

	/**
	 * Leaves llSearch as it is and toggles only the empty panel and the list.
	 */
	fun showNoDataView() {
		llNoData.visibility = View.VISIBLE
		rvAddress.visibility = View.GONE
	}

	/**
	 * Lifecycle
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_select_address)
		overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
		intent?.let {
			it.getParcelableExtra<ClsAddress>("para_issue_address")
		}
		addressType = intent?.getIntExtra("para_issue_address_type", 0) ?: 0
		// The adapter is built on this list, so later changes go through dataList followed by a
		// notify call.
		dataList = repository.queryRecent(50)
		Places.initialize(context, "YOUR_GOOGLE_PLACES_API_KEY", Locale.TRADITIONAL_CHINESE)
		adapter = AddressAdapter(context, dataList)
		rvAddress.apply {
			layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
			adapter = this@SelectAddressActivity.adapter
			addOnScrollListener(scrollListener)
		}
		// Icon size in dp converted to pixels
		val drawable: Drawable? = when (addressType) {
			// At density 2.0 the 14 dp icon becomes (2.0 × 14 + 0.5).toInt() = 28 px. The added
			// 0.5 rounds to nearest instead of truncating. In the default branch, 16 dp at density
			// 3.0 gives 48 px.
			3 -> {
				getDrawable(R.drawable.call_icon_green)?.apply {
					setBounds(
						0,
						0,
						(context.resources.displayMetrics.density * 14 + 0.5f).toInt(),
						(14 * context.resources.displayMetrics.density + 0.5f).toInt()
					)
				}
			}
			4 -> {
				getDrawable(R.drawable.call_icon_red)?.apply {
					setBounds(
						0,
						0,
						(context.resources.displayMetrics.density * 14 + 0.5f).toInt(),
						(14 * context.resources.displayMetrics.density + 0.5f).toInt()
					)
				}
			}
			else -> {
				getDrawable(R.drawable.call_icon_more_s)?.apply {
					setBounds(
						0,
						0,
						(context.resources.displayMetrics.density * 16 + 0.5f).toInt(),
						(16 * context.resources.displayMetrics.density + 0.5f).toInt()
					)
				}
			}
		}
		// setCompoundDrawables relies on the bounds set above. A null drawable leaves the field
		// with no start icon.
		edtAddress.setCompoundDrawables(drawable, null, null, null)
		try {
			edtAddress.isFocusable = true
			edtAddress.isFocusableInTouchMode = true
			edtAddress.requestFocus()
			edtAddress.postDelayed(ShowKeyboardTask(context, edtAddress), 200L)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		ivLeftBack.setOnClickListener {
			finish()
		}
		// Both listeners are property initialisers, so they already exist when onCreate runs, even
		// though they are declared below it.
		edtAddress.addTextChangedListener(textWatcher)
		adapter.listener = itemListener
		// Clearing fires the watcher with an empty key, which reloads the saved list and hides
		// this button.
		ibClean.setOnClickListener {
			edtAddress.text.clear()
			edtAddress.requestFocus()
		}
	}

	private val scrollListener = object: RecyclerView.OnScrollListener() {
		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			super.onScrollStateChanged(recyclerView, newState)
			// Hides the keyboard only while a fling is settling, not on every drag.
			if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
				val context: Context = this@SelectAddressActivity.context
				try {
					val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					manager.hideSoftInputFromWindow(
						this@SelectAddressActivity.edtAddress.windowToken,
						InputMethodManager.HIDE_NOT_ALWAYS
					)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}
	}

	private val itemListener = object: OnItemActionListener {
		override fun onItemAction(position: Int, action: Int) {
			// Action 2 deletes the entry, 0 returns it as the result, and any other value opens
			// the map. If either coordinate is exactly 0.0, the entry is treated as unresolved and
			// fetched first.
			val address = dataList[position]
			if (action == 2) {
				val db = repository.writableDatabase
				try {
					// Deletes the row by id from the Address table, then removes the same position
					// from dataList. The list changes even if the delete throws.
					db.delete("Address", "ID=?", arrayOf(address.id))
				} catch (e: Exception) {
					e.printStackTrace()
				}
				db.close()
				dataList.removeAt(position)
				adapter.notifyDataSetChanged()
			} else if (address.latitude != 0.0 && address.longitude != 0.0) {
				if (action == 0) {
					// Stamps the current local time as yyyy-MM-dd HH:mm:ss before saving.
					address.updateDateTime = SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss",
						Locale.getDefault()
					).format(Date())
					repository.save(address)
					try {
						val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
						manager.hideSoftInputFromWindow(
							currentFocus?.applicationWindowToken,
							InputMethodManager.HIDE_NOT_ALWAYS
						)
					} catch (e: Exception) {
						e.printStackTrace()
					}
					// Echoes the type received at launch alongside the chosen address.
					val intent = Intent()
					intent.putExtra("para_issue_address_type", addressType)
					intent.putExtra(
						"para_issue_address",
						address as? Parcelable
					)
					setResult(Activity.RESULT_OK, intent)
					finish()
				} else {
					val intent =
						Intent(this@SelectAddressActivity.context, LocationMapActivity::class.java)
					intent.putExtra("para_issue_address_type", addressType)
					intent.putExtra("para_data_address", address as? Parcelable)
					startActivity(intent)
				}
			} else {
				// The address has no coordinates yet, resolve them through Places first
				val placeFields = listOf(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG)
				loadingDialog.show(R.string.loading)
				// Cancels any fetch still running from an earlier tap before starting this one.
				fetchCancellation?.cancel()
				fetchCancellation = null
				fetchCancellation = CancellationTokenSource()
				// The entry's id is passed as the place id, and the request joins the current
				// autocomplete session.
				val request = FetchPlaceRequest
					.builder(address.id, placeFields)
					.setCancellationToken(fetchCancellation?.token)
					.setSessionToken(sessionToken)
					.build()
				placesClient.fetchPlace(request).addOnSuccessListener(TaskExecutors.MAIN_THREAD, object: OnSuccessListener<FetchPlaceResponse> {
					override fun onSuccess(response: FetchPlaceResponse) {
						// Ends the session, so the next typed query creates a fresh token.
						this@SelectAddressActivity.sessionToken = null
						this@SelectAddressActivity.loadingDialog.dismiss()
						address.locationDtl = "${response.place.address}"
						// Without a LatLng the coordinates stay 0.0, so a later action on this
						// entry fetches again.
						address.latitude = response.place.latLng?.latitude ?: 0.0
						address.longitude = response.place.latLng?.longitude ?: 0.0
						// Same two outcomes as the resolved branch, now with the fetched address
						// and coordinates.
						if (action == 0) {
							address.updateDateTime = SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss",
								Locale.getDefault()
							).format(Date())
							repository.save(address)
							try {
								val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
								manager.hideSoftInputFromWindow(
									currentFocus?.applicationWindowToken,
									InputMethodManager.HIDE_NOT_ALWAYS
								)
							} catch (e: Exception) {
								e.printStackTrace()
							}
							val intent = Intent()
							intent.putExtra("para_issue_address_type", addressType)
							intent.putExtra(
								"para_issue_address",
								address as? Parcelable
							)
							setResult(Activity.RESULT_OK, intent)
							finish()
						} else {
							val intent = Intent(this@SelectAddressActivity.context, LocationMapActivity::class.java)
							intent.putExtra("para_issue_address_type", addressType)
							intent.putExtra("para_data_address", address as? Parcelable)
							startActivity(intent)
						}
					}
				}).addOnFailureListener(TaskExecutors.MAIN_THREAD, object: OnFailureListener {
					override fun onFailure(exception: Exception) {
						this@SelectAddressActivity.sessionToken = null
						this@SelectAddressActivity.loadingDialog.dismiss()
						Toast.makeText(KTApplication.getInstance(), R.string.get_place_fail, Toast.LENGTH_SHORT).show()
					}
				})
			}
		}
	}

	private val textWatcher = object: TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

		}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			edtAddress?.let {
				// Reads the field and trims it, so whitespace-only input counts as empty and
				// reloads the saved list.
				val searchKey = edtAddress.text.toString().trim()
				// Every change cancels the pending prediction request. A new source is created
				// even when the key is empty.
				searchCancellation?.cancel()
				searchCancellation = null
				searchCancellation = CancellationTokenSource()
				if (searchKey.isNotEmpty()) {
					llSearch.visibility = View.VISIBLE
					llNoData.visibility = View.GONE
					rvAddress.visibility = View.GONE
					// Keeps one token across keystrokes until a fetch clears it.
					if (sessionToken == null)
						sessionToken = AutocompleteSessionToken.newInstance()
					FindAutocompletePredictionsRequest.builder()
						.setCancellationToken(searchCancellation?.token)
						.setCountries("HK")
						.setSessionToken(sessionToken)
						.setQuery(searchKey)
						.build().let {
							// Both handlers run on the main thread and receive this activity. The
							// success handler also gets the key the request was sent for.
							this@SelectAddressActivity.placesClient.findAutocompletePredictions(it)
								.addOnSuccessListener(
									TaskExecutors.MAIN_THREAD,
									AddressSearchSuccessListener(this@SelectAddressActivity, searchKey)
								)
								.addOnFailureListener(
									TaskExecutors.MAIN_THREAD,
									AddressSearchFailureListener(this@SelectAddressActivity)
								)
						}
				} else {
					loadAddresses()
				}
			}
		}
		override fun afterTextChanged(s: Editable?) {
			// The clear button shows for any non-empty text, including spaces, unlike the trimmed
			// check in onTextChanged.
			ibClean.visibility = if (edtAddress.text.toString().isEmpty()) View.GONE else View.VISIBLE
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancels any search or fetch still pending when the screen is destroyed.
		searchCancellation?.cancel()
		fetchCancellation?.cancel()
	}
}
