// Stand-in for the X5 browser engine's WebView: that engine is a renderer and is not rebuilt,
// so this is the platform WebView under the app's name.
package com.iapp.app.x5;

import android.content.Context;

public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }
}
