package com.iapp.app;

import android.app.Activity;

// The download list screen that a download's notification opens.
public class DownList extends Activity {
}
