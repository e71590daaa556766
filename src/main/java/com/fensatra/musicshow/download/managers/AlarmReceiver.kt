/*
 * Broadcast receiver that turns an alarm intent into a notification. Any other action is ignored,
 * and an alarm with no extras returns before a notification is shown.
 */
package com.fensatra.musicshow.download.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fensatra.musicshow.download.constant.DownLoadConst

/**
 * 알람(DownLoadConst.ALARM_ACTION)이 오면 알림 채널에 알림을 띄운다.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == DownLoadConst.ALARM_ACTION) {
            MusicShowNotificationManager.getInstance().showAlarmNoti(context, intent.extras ?: return)
        }
    }
}
