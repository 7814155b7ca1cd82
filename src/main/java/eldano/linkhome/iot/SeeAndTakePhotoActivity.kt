/*
 * Full-screen pager of photos passed in the intent, opening at a given index. In view-only mode
 * the navigation bar is hidden and a tap closes the screen. Otherwise a tap shows or hides the
 * bar. Its right button opens TakeOrPickPictureActivity for a result, and the chosen path is
 * handed back as this activity's own result before it closes.
 */
package eldano.linkhome.iot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import eldano.linkhome.iot.mine.TakeOrPickPictureActivity
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.photo.PhotoParcelable
import eldano.sinde.baselibrary.base.photo.PhotoView
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ImageLoader
import eldano.sinde.baselibrary.utility.ViewInjector

class SeeAndTakePhotoActivity : AppNavigationActivity() {

    companion object {
        /**
         * Intent extra keys, so callers must use these exact strings when starting this screen.
         */
        private var currentIndexExtra = "current_inde"
        private var onlySeeExtra = "only_see"
        private var dataExtra = "data"
    }

    /**
     * Set by ViewInjector.inject in onCreate and null before that.
     */
    @FindById(id = eldano.msales.smarthome.R.id.vp1)
    private var mViewPager: ViewPager? = null
    @AutoSaveInActivity
    private var path: String? = null
    @AutoSaveInActivity
    private var currentIndex: Int = 0
    /**
     * Read from the intent on each onCreate and defaults to false.
     */
    private var onlySee = false
    /**
     * Taken from the intent's parcelable list. The adapter's getCount dereferences it, so the list
     * extra must be present.
     */
    private var mPhotos: List<PhotoParcelable>? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.image_see))
        navigationView.setRightButton(getString(R.string.more), null)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(Intent(this, TakeOrPickPictureActivity::class.java), 100)
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // A RESULT_OK for request 100 must carry extras, or these non-null assertions throw.
            path = data!!.extras!!.getString("path")
            val intent = Intent()
            intent.putExtra("path", path)
            // The result is set before onBackPressed finishes the activity, so the caller receives
            // the path.
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_and_take_photo)
        // Injection must come before mViewPager is touched below.
        ViewInjector.inject(this)

        onlySee = intent.getBooleanExtra(onlySeeExtra, false)
        mPhotos = intent.getParcelableArrayListExtra(dataExtra)
        currentIndex = intent.getIntExtra(currentIndexExtra, 0)

        if ( onlySee ) {
            // Hiding the bar also makes the "more" button unreachable, so view-only mode cannot
            // start a new pick.
            navigationView.visibility = View.GONE
        }
        mViewPager!!.adapter = PhotoPagerAdapter()
        // Passing false jumps straight to the page without a smooth-scroll animation.
        mViewPager!!.setCurrentItem(currentIndex, false)
    }

    private inner class PhotoPagerAdapter : PagerAdapter() {

        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean { return view === `object` }

        override fun getCount() = mPhotos!!.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A new PhotoView is built for every page that comes into range. destroyItem drops it
            // again, so views are not reused.
            val photoView = PhotoView(this@SeeAndTakePhotoActivity)
            photoView.setScaleType(ImageView.ScaleType.FIT_XY)
            photoView.setAutoScale()
            photoView.enable()
            val photo = mPhotos!![position]
            photoView.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    // In view-only mode a tap closes the viewer, otherwise it toggles the navigation bar
                    if ( onlySee ) {
                        onBackPressed()
                    } else {
                        navigationView.visibility = if (navigationView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }
                }
            })
            ImageLoader.getInstance().display(photo.path, photoView, 4)
            container.addView(photoView)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes exactly the view that instantiateItem added for this position.
            container.removeView(`object` as View)
        }
    }

}
