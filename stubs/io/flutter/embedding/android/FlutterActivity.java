// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// Only what MainActivity calls: an Activity that creates its FlutterEngine in onCreate and hands it to
// configureFlutterEngine(...), and getContext().
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The real embedding attaches an engine here and then calls configureFlutterEngine.
        configureFlutterEngine(new FlutterEngine());
    }

    /**
     * The real one registers the plugins; here there are none.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine)
    {
    }

    public Context getContext()
    {
        return this;
    }
}
