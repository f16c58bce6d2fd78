// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// A client for the (stand-in) services. Connecting never fails here: connect() hands onConnected to the
// connection callbacks on the main thread, the way the services app answers. The added APIs need no setup.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;

    private final List<ConnectionCallbacks> connectionCallbacks;

    private volatile boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks)
    {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext()
    {
        return context;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Posts the connection to the main thread: from then on isConnected() is true and every
     * ConnectionCallbacks gets onConnected(null). Does nothing more once connected.
     */
    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connected)
                {
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks)
                {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public static final class Builder
    {
        private final Context context;

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The connection cannot fail here, so the listener is never called; the client is connected by
         * connect().
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener)
        {
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, new ArrayList<ConnectionCallbacks>(connectionCallbacks));
        }
    }
}
