// Stand-in for Flutter's embedding (not served by any registry): the application class the app extends.
package io.flutter.app;

import android.app.Application;

/**
 * Empty here; Flutter's starts its loader in onCreate.
 */
public class FlutterApplication extends Application {
}
