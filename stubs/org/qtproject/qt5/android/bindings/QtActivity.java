// Stand-in for Qt for Android's org.qtproject.qt5.android.bindings.QtActivity (Qt 5 bindings,
// not served by any Maven registry). The real class loads the Qt native libraries and runs the
// Qt program; that program is not in this tree, so this is a plain Activity that
// me.tortalor.capricciopro.MainActivity can extend.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
