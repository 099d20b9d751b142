/*
 * A WebChromeClient with no overrides, so every callback keeps the default behaviour.
 */
package com.samsung.intrafficreply.fragments;

import android.webkit.WebChromeClient;

class CustomWebChromeClient extends WebChromeClient {
    CustomWebChromeClient() {
    }
}
