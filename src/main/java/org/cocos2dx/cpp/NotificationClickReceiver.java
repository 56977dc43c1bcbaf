/*
 * Handles a tap on a push notification. It saves the notification's push_id as "push_click_id" in
 * the shared game preferences and then opens DominoQQ97AppActivity with that id as an extra.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.topfun.tool.LogUtils;

public class NotificationClickReceiver extends BroadcastReceiver {
    final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LogE(TAG, "onReceive click notification push_id : ");
        Bundle bundle = intent.getExtras();
        // Stays "" when the intent has no extras. An extras bundle without a push_id makes it
        // null, and that null is passed on to the activity.
        String push_id = "";
        if (bundle != null && !bundle.isEmpty()) {
            LogUtils.LogE(TAG, "onReceive click notification push_id : " + bundle.toString());
            push_id = bundle.getString("push_id");
            LogUtils.LogE(TAG, "onReceive click notification push_id : " + push_id);
            if (push_id != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("push_click_id", push_id);
                // commit writes synchronously, so the id is stored before the activity starts.
                editor.commit();
            }
        }

        Intent resultIntent = new Intent(context, DominoQQ97AppActivity.class);
        // NEW_TASK is needed because this starts an activity from a receiver's context rather than
        // from an activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("push_id", push_id);
        context.startActivity(resultIntent);
    }
}
