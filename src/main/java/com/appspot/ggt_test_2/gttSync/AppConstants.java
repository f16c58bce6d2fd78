/*
 * Shared constants for the sync client: a JSON factory and an HTTP transport for Google API
 * clients, a web client id, and the audience string built from that id.
 */
package com.appspot.ggt_test_2.gttSync;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

public class AppConstants {

    private static final String TAG = "AppConstants";

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Logger.class.getName());

    public static final JsonFactory JSON_FACTORY = new AndroidJsonFactory();

    /**
     * newCompatibleTransport picks an HTTP transport suited to the device's Android version.
     */
    public static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();

    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    public static final String AUDIENCE = "audience:server:client_id:" + WEB_CLIENT_ID;


}
