/*
 * Runs the AI detection screen. onCreate fills the header texts from intent extras, shows a banner
 * ad if allowed, and copies the bundled ONNX model into app storage before opening an ONNX Runtime
 * session on it. It then requests the CameraX provider, starts a timer and posts AiUpdateRunnable
 * on the main handler. Back navigation, from either the button or the system, calls backPress to
 * message the Flutter side and then finishes. onDestroy closes the session on cameraExecutor once
 * queued work is done.
 */
package com.camera.hidden.detector.ai_detector

import actions.DeferredAction
import ads.BannerAdHolder
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import callbacks.BannerAdListener
import com.camera.hidden.detector.MainActivity
import com.camera.hidden.detector.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import databinding.AiDetectorBinding
import handlers.DetectorClickListener
import initializers.ViewBindingFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import model.ModelFileHelper
import runnables.AiUpdateRunnable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AiDetectorActivity : ComponentActivity() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    /**
     * Both are assigned in onCreate; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ortEnvironment: OrtEnvironment
    lateinit var ortSession: OrtSession
    /**
     * Stays null until the CameraX future completes on the main executor. camera stays null until
     * something assigns it, which is what onResume checks.
     */
    var cameraProvider: ProcessCameraProvider? = null

    var camera: Camera? = null

    lateinit var cameraExecutor: ExecutorService

    val bindingLazy = lazy(ViewBindingFactory(this, 2)) // Khởi tạo trì hoãn

    val tag = AiDetectorActivity::class.java.simpleName

    val helper = ModelFileHelper(24)

    /**
     * Overwritten from the "is_load_ad" extra in onCreate, with true as the default, before
     * showAds reads it.
     */
    var isLoadAd: Boolean = true

    /**
     * Only logs when MainActivity holds no Flutter engine. Otherwise it opens "method_channel" on
     * the engine's messenger and posts DeferredAction with zero delay, so the action runs on a
     * later main-loop pass, after the finish() that both callers invoke right after.
     */
    fun backPress() {
        if (MainActivity.flutterEngine != null) {
            Log.e(tag, "backPress: flutterEngine not null")
            val channel = MethodChannel(MainActivity.flutterEngine?.dartExecutor?.binaryMessenger as BinaryMessenger, "method_channel")
            Handler(Looper.getMainLooper()).postDelayed(
                DeferredAction(channel, 2),
                0
            )
        }else{
            Log.e(tag, "backPress: flutterEngine null")
        }
    }

    val binding get() = bindingLazy.value as AiDetectorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val des = intent.getStringExtra("notice_AI")
        Log.e(tag, "onCreate: $des")

        // Builds the response text as a red asterisk followed by the notice_AI extra in white.
        val redStar = SpannableString("*")
        redStar.setSpan(ForegroundColorSpan(Color.RED), 0, redStar.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val whiteText = SpannableString(des)
        whiteText.setSpan(ForegroundColorSpan(Color.WHITE), 0, whiteText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val fullText = SpannableStringBuilder()
        fullText.append(redStar)
        fullText.append(whiteText)

        binding.title.text = intent.getStringExtra("title_ai_detector")
        binding.responseText.text = fullText
        binding.percentText.text = intent.getStringExtra("detected_AI")
        isLoadAd = intent.getBooleanExtra("is_load_ad",true)

        // [START] Ads information
        showAds()
        // [END] Ads information

        cameraExecutor = Executors.newSingleThreadExecutor()

        // [START] Create and Copy model to app's storage
        val assetManager = assets
        // Overwrites the copy on every creation, streaming it in 1024-byte chunks. use closes both
        // streams even if a read or write throws. The copy must be complete before createSession
        // below opens the file by path.
        val outFile = File("${filesDir}/best.onnx")

        assetManager.open("best.onnx").use { inputStream ->
            FileOutputStream(outFile).use { outputStream ->
                val buffer = ByteArray(1024)
                var read: Int
                while (inputStream.read(buffer).also { read = it } != -1) {
                    outputStream.write(buffer, 0, read)
                }
            }
        }
        ortEnvironment = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        // Verbose ORT logging is set on this session's options only.
        options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_VERBOSE)
        options.setSessionLogVerbosityLevel(1)
        ortSession = ortEnvironment.createSession("${filesDir.absolutePath}/best.onnx", options)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
        }, ContextCompat.getMainExecutor(this))

        binding.stopDetect.setOnClickListener(DetectorClickListener(this, 0))
        binding.btnBack.setOnClickListener {
            backPress()
            finish()
        }

        val zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out)
        binding.icon.startAnimation(zoomAnimation)


        // Setting the base to now makes the chronometer count up from 00:00.
        binding.timer.base = SystemClock.elapsedRealtime()
        binding.timer.start()

        // mainHandler and updateRunnable are declared further down, but property initializers run
        // at construction, so both exist before onCreate posts here.
        mainHandler.post(updateRunnable)

        // System back behaves like btnBack: notify Flutter, then finish.
        onBackPressedDispatcher.addCallback(
            this, true) {
                backPress()
                finish()
            }
    }

    private fun showAds() {
        Log.d("AdsInformation", "Call Admob Banner")
        // With ads off, the placeholder is set to GONE, so it takes no layout space.
        if (!isLoadAd) {
            binding.adsBannerPlaceHolder.visibility = View.GONE
        } else {
            val adContainer = binding.adsBannerPlaceHolder
            val bannerAd = BannerAdHolder(9,false)
            bannerAd.container = adContainer
            bannerAd.adView = AdView(this@AiDetectorActivity)
            (bannerAd.adView as AdView).setAdUnitId("ca-app-pub-0000000000000000/0000000000")

            // On each ad request, first measure the size of the view, and then request an ad
            // with the size appropriate for that view.
            (bannerAd.adView as AdView).setAdSize(adSize)

            val requestBuilder = AdRequest.Builder()

            val extraBundle = Bundle()

            // Network extra that asks AdMob for a collapsible banner anchored at the bottom.
            extraBundle.putString("collapsible", "bottom")
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extraBundle)

            val request = requestBuilder.build()
            (bannerAd.adView as AdView).loadAd(request)

            (bannerAd.adView as AdView?)?.setAdListener(BannerAdListener(bannerAd))
        }
    }

    /**
     * Converts the placeholder width to dp for an anchored adaptive banner. The placeholder
     * reports 0 before its first layout pass, which is the case when showAds runs from onCreate,
     * so the screen width is used instead. Example: 1080 px at density 2.75 gives 392.7, truncated
     * to 392 dp.
     */
    private val adSize: AdSize
        get() {
            val display = (this.getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = binding.adsBannerPlaceHolder.width.toFloat()

            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    val mainHandler = Handler(Looper.getMainLooper())
    val updateRunnable = AiUpdateRunnable(this, 24)

    override fun onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones; the session is closed after them.
        cameraExecutor.execute { ortSession.close() }
        cameraExecutor.shutdown()
        binding.boxOverlay.invalidate()
        super.onDestroy()
    }

    override fun onResume() {
        // Runs only once camera has been set. The stop button icon is reset to record_on.
        camera?.let {
            it.cameraControl.enableTorch(false)
            binding.stopDetect.setImageResource(R.drawable.record_on)
        }

        super.onResume()
    }

}
