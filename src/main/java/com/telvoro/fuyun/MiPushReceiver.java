package com.telvoro.fuyun;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.telvoro.fuyun.jsonData.push_Data;
import com.telvoro.fuyun.util.AppConfig;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Queues each push payload (push_Data JSON) in AppConfig.pushDataList, where Window_home's
 * handlePushData takes it; a tapped notification also starts the app.
 */
public class MiPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        addPushData(message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        addPushData(message);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void addPushData(MiPushMessage message) {
        AppConfig.pushDataList.add(new Gson().fromJson(message.getContent(), push_Data.class));
    }
}
