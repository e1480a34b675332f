// Stand-in for Qt for Android's org.qtproject.qt5.android.bindings.QtApplication (Qt 5 bindings,
// not served by any Maven registry). The real class forwards calls to the Qt native program,
// which is not in this tree, so this is a plain Application that
// me.tortalor.capricciopro.MainApplication can extend.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
