package com.sdk.api.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts and binds the SDK's background service.
 */
public final class ServiceController {

    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private ServiceController() {
    }

    public static ComponentName start(Context context, Class<?> serviceClass) {
        return context.startService(new Intent(context, serviceClass));
    }

    public static boolean bind(Context context, Class<?> serviceClass) {
        return context.bindService(new Intent(context, serviceClass), CONNECTION, Context.BIND_AUTO_CREATE);
    }
}
