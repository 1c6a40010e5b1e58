/*
 * Shows a camera barcode scanner with a title, tip, highlight text and an animated scan line, all
 * configured through the nested Builder before the fragment is shown. Decoding runs continuously.
 * Each decoded text pauses the camera, beeps and goes to the ScanCallback's verifyResult. Only
 * accepted text reaches onScanResult, while rejected text resumes scanning. The camera is paused
 * and resumed along with the fragment's own onPause and onResume.
 */
package com.sysaren.app.speaker.features.shared.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import com.google.zxing.ResultPoint

/**
 * This is global scanner fragment, a simple wrapper of DecoratedBarcodeView, it basically do a loop of waiting for result
 *
 * 1. configurable tips and highlight text
 * 2. configurable title
 * 3. requesting permission
 *
 * var token: String? = null
 * val fragment = ScannerFragment.Builder()
 *     .setTitle("123")
 *     .setTips("hi")
 *     .setHighlight("")
 *     .setCallback(object : ScanCallback {
 *         override fun verifyResult(fragment: BaseSupportFragment, text: String): Boolean {
 *             return text.startsWith("hi:")
 *         }
 *         override fun onScanResult(fragment: BaseSupportFragment, text: String) {
 *             token = text
 *         }
 *     })
 *     .build()
 *
 */
class ScannerFragment : ToolbarFragment() {

    companion object

    /**
     * Holds the Builder's settings; empty strings and DefaultScanCallback apply to anything not
     * set.
     */
    private class Options {
        var title: String = ""
        var highlight: String = ""
        var tips: String = ""
        var callback: ScanCallback = DefaultScanCallback()
    }

    class Builder {
        private val options = Options()

        fun setTitle(title: String): Builder {
            options.title = title
            return this
        }

        fun setHighlight(text: String): Builder {
            options.highlight = text
            return this
        }

        fun setTips(text: String): Builder {
            options.tips = text
            return this
        }

        fun setCallback(callback: ScanCallback): Builder {
            options.callback = callback
            return this
        }

        /**
         * The fragment receives the Builder's own Options object, so later setter calls on the
         * same Builder still change this fragment.
         */
        fun build(): ScannerFragment {
            val fragment = ScannerFragment()
            fragment.options = options
            return fragment
        }

    }

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.title)
    lateinit var mTitle: TextView

    @BindView(R.id.tip)
    lateinit var mTvTips: TextView

    @BindView(R.id.highlight)
    lateinit var mTvHighlight: TextView

    @BindView(R.id.barcode_view)
    lateinit var mBarcodeView: DecoratedBarcodeView

    @BindView(R.id.scan_img)
    lateinit var mScanImg: ImageView

    /**
     * Assigned only by Builder.build(); a fragment created any other way throws when initViews
     * reads it.
     */
    private lateinit var options: Options
    private lateinit var beepManager: BeepManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Camera permission is requested on creation with request code 101; initViews starts
        // decoding without waiting for the answer.
        pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, "扫描二维码或条形码需要获取照相机权限",
            101, Manifest.permission.CAMERA)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_scanner, container, false)
        unbinder = ButterKnife.bind(this, view)

        initViews()

        return view
    }

    @SuppressLint("MissingPermission") // We have done for that
    private fun initViews() {
        mTitle.text = options.title
        mTvTips.text = options.tips
        mTvHighlight.text = options.highlight

        setupToolbar(mToolbar)

        // Moves the scan line from the top of its parent to the bottom, 0 to 1.0 of the parent
        // height, over 4000 ms, restarting from the top each time.
        mScanImg.startAnimation(TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 1.0f).apply {
            duration = 4000
            repeatCount = TranslateAnimation.INFINITE
            repeatMode = TranslateAnimation.RESTART
        })

        mBarcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // Results without text are ignored, and scanning keeps going.
                if (result.text == null) {
                    return
                }

                // Pausing before the callback stops further results from arriving while the
                // current text is checked.
                barcodeView.pauseAndWait()

                val resultText = result.text
                beepManager.playBeepSoundAndVibrate()

                val callback = options.callback
                if (!callback.verifyResult(this@ScannerFragment, resultText)) {
                    // A rejected text resumes decoding; an accepted one leaves the camera paused
                    // for onScanResult to act on.
                    barcodeView.resume()
                } else {
                    options.callback.onScanResult(this@ScannerFragment, resultText)
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) { }

        })
        // beepManager is set after decoding is registered; the callback reads it only once a
        // result arrives.
        beepManager = BeepManager(hostActivity)
    }

    override fun onDestroyView() {
        // Stops the endlessly repeating scan-line animation before the view goes away.
        mScanImg.clearAnimation()

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        // Releases the camera while the fragment is not in the foreground; onResume restarts it.
        mBarcodeView.pause()
    }

    override fun onResume() {
        super.onResume()

        mBarcodeView.resume()
    }

    /**
     * Exposes the bound view; the decode callback uses it to pause and resume scanning.
     */
    val barcodeView: DecoratedBarcodeView
        get() = mBarcodeView


}
