package com.evtetec.player.host

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in: the device's WebView provides ServiceWorkerController, Robolectric's throws. This
 * one keeps the client the app sets, so a test can send a service-worker fetch through it.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    class Controller : ServiceWorkerController() {
        var client: ServiceWorkerClient? = null
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
    }

    companion object {
        val controller = Controller()

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
