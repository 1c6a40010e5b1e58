package com.sysaren.app.speaker.features.shared.webview

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.just.agentweb.AgentWeb
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.base.BaseSupportFragment
import com.sysaren.app.speaker.features.shared.imagepicker.ImagePickerFragment
import com.sysaren.app.speaker.features.shared.scanner.ScanCallback
import com.sysaren.app.speaker.features.shared.scanner.ScannerFragment
import com.sysaren.app.speaker.features.shared.webview.model.PickImageRequest
import com.sysaren.app.speaker.features.shared.webview.model.PickImageResponse
import com.sysaren.app.speaker.features.shared.webview.model.Request
import com.sysaren.app.speaker.features.shared.webview.model.Response
import com.sysaren.app.speaker.features.shared.webview.model.ScanRequest
import com.sysaren.app.speaker.features.shared.webview.model.ScanResponse
import com.sysaren.app.speaker.features.shared.webview.model.UploadImageRequest
import com.sysaren.app.speaker.features.shared.webview.model.UploadImageResponse
import com.sysaren.app.speaker.network.NetWorkManager
import com.sysaren.app.speaker.util.JsonUtils
import com.sysaren.app.speaker.util.RandomStringGenerator
import id.zelory.compressor.Compressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * The JS bridge of gateway pages, added to the WebView as window.LehuiWebViewMessageHandler.
 *
 * The page (assets/bridge.js) calls `LehuiWebViewMessageHandler.postMessage(json)` with a
 * model.Request `{"method", "id", "payload"}`. Each request of a gateway page is answered once by
 * calling the page's `window.__bridgeResponse(response)` with a model.Response `{"id", "data"}`:
 * - "scan": payload ScanRequest; opens ScannerFragment with the tips; data ScanResponse.
 * - "pickImage": payload PickImageRequest; opens ImagePickerFragment, compresses the picked file
 *   with Compressor and keeps it under a new file id; data PickImageResponse (file id, base64 data,
 *   format).
 * - "uploadImage": payload UploadImageRequest; uploads the kept file of that id through
 *   RequestApi.uploadMerchantFile; data UploadImageResponse.
 * A request that fails (or an unknown method) is answered with data `{"error": message}`.
 */
class WebViewMessageHandler(private val fragment: WebViewFragment, private val agentWeb: AgentWeb) {

    companion object {
        private const val TAG = "WebViewMessageHandler"
        private const val RESPONSE_FUNCTION = "window.__bridgeResponse"
    }

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Answers made while the fragment was not resumed; they reach the page in onResume.
     */
    private val pendingScripts = ArrayList<String>()

    /**
     * Called by the page on the WebView's bridge thread; the request is handled on the main thread.
     */
    @JavascriptInterface
    fun postMessage(json: String) {
        val request: Request<JsonElement> = try {
            gson.fromJson(json, object : TypeToken<Request<JsonElement>>() {}.type)
        } catch (e: Exception) {
            Log.e(TAG, "bad bridge request: $json", e)
            return
        }
        mainHandler.post { dispatch(request) }
    }

    fun onResume() {
        val scripts = ArrayList(pendingScripts)
        pendingScripts.clear()
        scripts.forEach { evaluate(it) }
    }

    private fun dispatch(request: Request<JsonElement>) {
        // Only a page of the gateway's domain is answered, not one that a link led to from there.
        if (!fragment.isGatewayDomain(agentWeb.webCreator.get().url ?: "")) return
        try {
            when (request.method) {
                "scan" -> scan(request.id, gson.fromJson(request.payload, ScanRequest::class.java))
                "pickImage" -> pickImage(request.id, gson.fromJson(request.payload, PickImageRequest::class.java))
                "uploadImage" -> uploadImage(request.id, gson.fromJson(request.payload, UploadImageRequest::class.java))
                else -> respondError(request.id, "unknown method: ${request.method}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "bridge request ${request.method} failed", e)
            respondError(request.id, e.message ?: e.toString())
        }
    }

    private fun scan(id: Int, request: ScanRequest?) {
        val scanner = ScannerFragment.Builder()
            .setTips(request?.tips ?: "")
            .setCallback(object : ScanCallback {
                override fun verifyResult(fragment: BaseSupportFragment, text: String): Boolean {
                    return true
                }

                override fun onScanResult(fragment: BaseSupportFragment, text: String) {
                    fragment.popToFragment(ScannerFragment::class.java, true)
                    respond(id, ScanResponse(text))
                }
            })
            .build()
        fragment.findRootFragment().startFragment(scanner)
    }

    private fun pickImage(id: Int, request: PickImageRequest?) {
        val picker = ImagePickerFragment()
        picker.setCallback { image ->
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    respond(id, compressImage(File(image.path), request ?: PickImageRequest(null, null, null, null)))
                } catch (e: Exception) {
                    Log.e(TAG, "pick image failed", e)
                    respondError(id, e.message ?: e.toString())
                }
            }
        }
        fragment.findRootFragment().startFragment(picker)
    }

    /**
     * Compresses the picked file, encodes it in the requested format and quality and keeps the
     * result as ImagePickerFragment's image of a new file id.
     */
    private suspend fun compressImage(file: File, request: PickImageRequest): PickImageResponse {
        val compressed = Compressor.compress(ManagerApplication.appContext, file)
        return withContext(Dispatchers.IO) {
            val bitmap = BitmapFactory.decodeFile(compressed.path)
                ?: throw IOException("cannot decode ${compressed.path}")
            request.resolution?.accept(bitmap)
            val compressFormat = request.getCompressFormat()
            val bytes = ByteArrayOutputStream().use {
                bitmap.compress(compressFormat, request.quality ?: 80, it)
                it.toByteArray()
            }
            val fileId = RandomStringGenerator.randomString(32)
            val encoded = File(compressed.parentFile, "$fileId.tmp")
            encoded.writeBytes(bytes)
            ImagePickerFragment.saveTemporaryImage(fileId, encoded)
            encoded.delete()
            PickImageResponse(fileId, Base64.encodeToString(bytes, Base64.NO_WRAP), request.format ?: "jpeg")
        }
    }

    private fun uploadImage(id: Int, request: UploadImageRequest?) {
        val fileId = request?.fileId
        if (fileId.isNullOrEmpty()) {
            respondError(id, "no fileId")
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val file = File(ImagePickerFragment.getImagePath(fileId))
                val part = MultipartBody.Part.createFormData("file", file.name,
                    RequestBody.create(MediaType.parse("application/octet-stream"), file.readBytes()))
                val result = withContext(Dispatchers.IO) {
                    NetWorkManager.instance.requestApi.uploadMerchantFile(part)
                }
                respond(id, UploadImageResponse(result.id, result.url))
            } catch (e: Exception) {
                Log.e(TAG, "upload image failed", e)
                respondError(id, e.message ?: e.toString())
            }
        }
    }

    private fun respondError(id: Int, message: String) {
        respond(id, mapOf("error" to message))
    }

    private fun respond(id: Int, data: Any) {
        val script = RESPONSE_FUNCTION + "(" + JsonUtils.toJson(Response(id, data)) + ")"
        mainHandler.post {
            if (fragment.isResumed) {
                evaluate(script)
            } else {
                pendingScripts.add(script)
            }
        }
    }

    private fun evaluate(script: String) {
        agentWeb.webCreator.get().evaluateJavascript(script, null)
    }
}
