package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.quaralix.sdklauncher390.ObservableObject;

/// receives org.wso2.iot.system.service.MESSAGE_PROCESSED from the device agent and hands its message on
public class SystemServiceResponseReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra passes null on to the observers, since getStringExtra
        // returns null for a missing key.
        ObservableObject.getInstance().updateValue(intent.getStringExtra(EXTRA_MESSAGE));
    }
}
