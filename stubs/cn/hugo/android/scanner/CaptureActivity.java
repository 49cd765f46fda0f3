// Stand-in for the scanner library's camera capture screen, which no registry serves.
// The camera is a device and is not rebuilt: this plain Activity only lets the project's code start it.
package cn.hugo.android.scanner;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
