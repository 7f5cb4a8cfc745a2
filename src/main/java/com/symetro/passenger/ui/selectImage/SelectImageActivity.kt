/*
 * Shows images in a four-column grid and returns the tapped one to the caller. onCreate fills
 * selectedImages either from the caller's "SELECT_IMAGE_LIST" extra or from the sorted list that
 * s3.a_2.a returns. It then hands that same list object to the adapter. The permission callback
 * later clears and refills that object in place and notifies the adapter, so the activity and the
 * adapter always read one shared list. A tap sends the ClsSelectImage back under "SELECT_IMAGE"
 * with RESULT_OK and finishes.
 */
package com.symetro.passenger.ui.selectImage

import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsSelectImage

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import g3.g_2
import g3.r_2

import java.util.ArrayList
import java.util.Collections

import w2.n_2

import z2.j0_2
import z2.y_2

class SelectImageActivity : e3.a_2() {
    companion object{
        const val DEFAULT_VALUE = 0
    }

    private lateinit var vb: y_2

    private lateinit var mAdapter: n_2

    private var selectedImages: ArrayList<ClsSelectImage> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bind the layout views, failing when a required child view is missing
        val view = layoutInflater.inflate(R.layout.activity_select_image, null, false)
        val recyclerView = f6.g_2.b<RecyclerView>(view, R.id.rvSelectImage)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.rvSelectImage)))
        val toolbar = f6.g_2.b<View>(view, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.toolbar)))
        // The root of activity_select_image is cast to LinearLayout, so changing the layout's root
        // type makes this line throw ClassCastException.
        val layout = view as LinearLayout
        vb = y_2(layout, recyclerView, j0_2.a(toolbar))
        setContentView(layout)

        if (intent != null){

            // A list passed by the caller is used as given, unsorted. If the extra is present but
            // reads as null, the empty default list stays.
            if (intent.hasExtra("SELECT_IMAGE_LIST")) {
                val list: ArrayList<ClsSelectImage>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    i8.g_2.b(intent)
                } else {
                    intent.getParcelableArrayListExtra("SELECT_IMAGE_LIST")
                }
                if (list != null) {
                    selectedImages = list
                }
            } else {
                val list = s3.a_2.a(d())

                Collections.sort(list, m3.a_2(m3.c_2.f))
                selectedImages.clear()
                selectedImages.addAll(list)
            }
        }

        (vb.toolbar.title as TextView).setText(R.string.select_image)
        (vb.toolbar.addButton as ImageView).setImageResource(R.drawable.icon_add)

        // The add button is made visible when either media permission is missing. When both are
        // granted, this block leaves its visibility as inflated.
        if (    c0.a_2.a(
                    this,
                    android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ) != PackageManager.PERMISSION_GRANTED
            ||  c0.a_2.a(
                    this,
                    android.Manifest.permission.READ_MEDIA_IMAGES
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            vb.toolbar.addButton.visibility = View.VISIBLE
        }

        val columnCount = 4
        vb.rvSelectImage.layoutManager = GridLayoutManager(d(), columnCount)
        val spacing = m3.b_2(this)
        vb.rvSelectImage.addItemDecoration(spacing)
        // The adapter receives the same ArrayList instance that later reloads clear and refill, so
        // no new adapter is needed after a reload.
        mAdapter = n_2(d(), selectedImages)
        vb.rvSelectImage.adapter = mAdapter

        mAdapter.setItemClickListener(itemListener)

        vb.toolbar.backButton.setOnClickListener(
            r_2(
                this,
                3
            )
        )
        vb.toolbar.addButton.setOnClickListener(addImageListener)
    }

    private val itemListener = object : x2.c_2{
        override fun onItemClick(view: View, position: Int) {

            // position indexes selectedImages directly. It lines up with the grid because the
            // adapter was built on this same list.
            val data = selectedImages[position]
            val returnIntent = Intent()
            // This works only because ClsSelectImage is Parcelable. The caller reads it back under
            // the "SELECT_IMAGE" key.
            returnIntent.putExtra("SELECT_IMAGE", data)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private val addImageListener = g_2(this, 7)

    /**
     * Registered in a property initializer, so registration happens before the activity is
     * started, as registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(c.b_2()) { response ->
        when {
            // The branch runs whenever the result map contains READ_MEDIA_IMAGES as a key, whether
            // it was granted or denied. Any other result does nothing.
            response.containsKey(android.Manifest.permission.READ_MEDIA_IMAGES)
                    || response.containsKey(android.Manifest.permission.READ_MEDIA_IMAGES)-> {
                var list = s3.a_2.a(d())
                // distinct uses the data class equals over all eight fields. Two entries merge
                // only if uri, id, name, title, path, size and both timestamps all match.
                list = ArrayList(list.distinct())
                Collections.sort(list, m3.a_2(m3.c_2.f))
                selectedImages.clear()
                selectedImages.addAll(list)
                // The whole list is replaced, so item-level notifications would not fit here.
                mAdapter.notifyDataSetChanged()

                // The add button is hidden only when both permissions are now granted. If either
                // is still missing, it keeps its current visibility.
                if (    c0.a_2.a(
                        d(),
                        android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED
                    && c0.a_2.a(
                        d(),
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED ) {
                    vb.toolbar.addButton.visibility = View.GONE
                }

            }
            else -> {

            }
        }
    }
}
