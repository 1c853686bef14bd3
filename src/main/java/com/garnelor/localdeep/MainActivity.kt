/*
 * Shows three tabs in one container, driven by bottom navigation, and builds a new fragment
 * instance for every selection. activeTag records the tab on screen. It is saved in
 * onSaveInstanceState and read back in onCreate, so the same tab is rebuilt after the activity is
 * recreated. showFragment is the only path that both updates activeTag and replaces the fragment.
 */
package com.garnelor.localdeep

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garnelor.localdeep.camera.CameraFragment
import com.garnelor.localdeep.photos.PhotosFragment
import com.garnelor.localdeep.settings.SettingsFragment

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    /**
     * Starts as the camera tab. It also falls back to camera when the saved bundle lacks the key.
     */
    private var activeTag: String = TAG_CAMERA

    companion object {
        private const val TAG_CAMERA = "camera"
        private const val TAG_PHOTOS = "photos"
        private const val TAG_SETTINGS = "settings"

        private const val KEY_ACTIVE_TAG = "active_tag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        // Returning true marks the item as selected. An id not matched by the when is still
        // accepted but changes nothing.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_camera -> showFragment(TAG_CAMERA)
                R.id.nav_photos -> showFragment(TAG_PHOTOS)
                R.id.nav_settings -> showFragment(TAG_SETTINGS)
            }
            true
        }

        if (savedInstanceState == null) {
            showFragment(TAG_CAMERA)
        } else {
            activeTag = savedInstanceState.getString(KEY_ACTIVE_TAG, TAG_CAMERA)
            showFragment(activeTag)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_ACTIVE_TAG, activeTag)
    }

    private fun showFragment(tag: String) {
        activeTag = tag

        // Any tag other than photos or settings, including an unknown restored string, shows
        // CameraFragment while activeTag keeps that string.
        val fragment: Fragment = when (tag) {
            TAG_PHOTOS -> PhotosFragment()
            TAG_SETTINGS -> SettingsFragment()
            else -> CameraFragment()
        }

        // Replace removes whatever fragment the container held, so only one tab fragment exists at
        // a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
    }
}
