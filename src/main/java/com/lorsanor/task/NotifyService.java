/*
 * Background service that polls for new messages and either posts a status-bar notification or
 * signals the open UI. onCreate builds a base Notification once from the push settings. Each start
 * command spawns a NotifyThread, which stops early when the network flag is down or the previous
 * accepted run was under 500 ms ago. The thread asks isGetMsg whether enough time has passed for
 * the current screen and foreground state, then calls MsgService.refreshMsg. In the background a
 * non-null message goes to showNotification; in the foreground it goes to MsgContactFragment's
 * handler, and MainActivity's handler is signalled after each foreground fetch that does not
 * throw.
 */
package com.lorsanor.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.NetReceiver;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.PushSet;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.fragment.MsgContactFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;

import java.util.Calendar;

public class NotifyService extends Service {

    final public static String TAG = "NotifyService";
    final public static String ACTION = "com.lorsanor.task.NotifyService";

    private NotificationManager nm;
    /**
     * Base notification. initNotifiManager sets its icon, defaults and flags once.
     * showNotification copies icon, defaults and when from it, then replaces it with a
     * builder-made one.
     */
    private Notification notify;

    /**
     * Shared by every PendingIntent this service creates, so each notification tap opens
     * MainActivity with the same action.
     */
    private Intent intent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        initNotifiManager();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start command, repeated ones included, launches its own thread. The time guard in
        // NotifyThread drops starts that arrive within 500 ms of the last accepted one.
        new NotifyThread().start();
    }

    /**
     * 初始化通知栏配置
     */
    private void initNotifiManager() {
        // Sound and vibrate preferences are read only here, so a change applies only when the
        // service is next created.
        PushSet pushset = MyProfile.getPushSet(this);

        intent = new Intent(this, MainActivity.class);
        intent.setAction("action_notify_msg");

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_launcher;
        notify = new Notification();
        notify.icon = icon;

        /*
         * DEFAULT_SOUND
         * DEFAULT_VIBRATE
         * DEFAULT_LIGHTS
         * DEFAULT_ALL
         */
        if (pushset.isSound()) {
            notify.defaults |= Notification.DEFAULT_SOUND;
        }
        if (pushset.isVibrate()) {
            notify.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // FLAG_AUTO_CANCEL
        // FLAG_NO_CLEAR
        // FLAG_ONGOING_EVENT
        // FLAG_INSISTENT
        // FLAG_ONLY_ALERT_ONCE
        notify.flags |= Notification.FLAG_AUTO_CANCEL;

    }

    /**
     * Id 0 is reused, so each new message replaces the previous notification instead of
     * stacking.
     */
    private void showNotification(Msg msg) {
        notify.when = System.currentTimeMillis();

        // FLAG_CANCEL_CURRENT with request code 0 discards any earlier PendingIntent for this
        // intent, so the newest notification carries a fresh one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        String content;
        // Sender uid 10000 gets its own fixed template. Any other sender gets a default nickname,
        // picked by the profile's sex value (0 picks the male string), placed before the generic
        // template.
        if (msg.getFromUid() == 10000) {
            content = this.getResources().getString(R.string.notify_tpl_receive_mm_msg);
        } else {
            String nickname;
            if (MyProfile.getProfile(this).getSex() == 0) {
                nickname = this.getResources().getString(R.string.default_nickname_male);
            } else {
                nickname = this.getResources().getString(R.string.default_nickname_female);
            }
            content = nickname + this.getResources().getString(R.string.notify_tpl_receive_msg);
        }
        // The builder takes icon, defaults and time from the current notify, so the settings made
        // in initNotifiManager carry through every rebuild.
        notify = new Notification.Builder(this).setSmallIcon(notify.icon).setDefaults(notify.defaults)
                .setAutoCancel(true).setWhen(notify.when).setContentTitle(getString(R.string.app_name))
                .setContentText(content).setContentIntent(pi).build();
        nm.notify(0, notify);
    }

    class NotifyThread extends Thread {
        public void run() {
            // Skips the poll entirely while NetReceiver reports no network.
            if (!NetReceiver.available) {
                return;
            }
            long currTime = System.currentTimeMillis();
            // Runs only if at least 500 ms have passed since the last accepted run: with lastAlarm
            // 10000, a run at 10400 returns and one at 10500 goes ahead.
            if (currTime < MyProfile.getLastAlarm() + 1000 - 500) {
                return;
            }
            MyProfile.setLastAlarm(currTime); // 设置自动检查时间间隔
            // Foreground state is sampled once and used both by isGetMsg and for routing the
            // result.
            boolean running = CommonUtils.isRunningForeground(NotifyService.this);
            // isGetMsg also records the fetch time when it says yes, so it must be called only
            // once per run.
            if (isGetMsg(running)) {
                try {
                    MsgService service = new MsgService(NotifyService.this);
                    Msg msg = service.refreshMsg();
                    if (msg != null) {
                        if (!running) { // 是否在后台运行
                            PushSet pushset = MyProfile.getPushSet(NotifyService.this);
                            if (pushset.isOpen() == false) { // 是否开启消息推送
                                return;
                            }
                            Calendar cal = Calendar.getInstance();
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            // Both ends are inclusive: with from 8 and to 22, 22:59 notifies and
                            // 23:00 does not.
                            if (hour < pushset.getTimeFrom() || hour > pushset.getTimeTo()) { // 检测是否在免打扰时间段内
                                return;
                            }
                            showNotification(msg);
                        } else { // 前台运行时发消息给MsgContactFragment
                            Handler handler = MsgContactFragment.handler;
                            if (handler != null) {
                                Message message = new Message();
                                // 4006 and 8006 are the codes the fragment and activity handlers
                                // receive. Each send is skipped when that static handler is null.
                                message.what = 4006;
                                handler.sendMessage(message);
                            }
                        }
                    }
                    if (running) { // 前台运行时发消息给MainActivity
                        Handler handler = MainActivity.handler;
                        if (handler != null) {
                            Message message = new Message();
                            message.what = 8006;
                            handler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    // A failing refresh is only logged, and MainActivity gets no signal for this
                    // run.
                    Logger.e("notify service", "auto get msg fail.", e);
                }
            }
        }
    }

    /**
     * 判断是否能获取消息
     *
     * @param running true 前台运行
     * @return 可以获取消息返回true 否则返回false
     */
    boolean isGetMsg(boolean running) {
        boolean isGet = false;
        boolean isShowing = CommonUtils.isScreenOn(this); // 是否亮屏
        // Thresholds depend on screen state, foreground state and getActDuring: under 259200000 ms
        // (3 days) is short, under 432000000 ms (5 days) is medium, anything longer is long.
        // Screen on in the foreground always fetches.
        long during = MyProfile.getActDuring(this); // 活动持续时间
        // 按最后获取消息的间隔(毫秒)判断
        if (isShowing) { // 亮屏
            if (running) { // 前台
                isGet = true;
            } else {
                // Screen on but in the background uses the shorter thresholds: 15 s, 1 min and 3
                // min.
                long intervalGetMsg = MyProfile.getIntervalGetMsg(this);
                if (during < 259200000L) {  // 短
                    if (intervalGetMsg > 15000L) { // 15秒
                        isGet = true;
                    }
                } else if (during < 432000000L) { // 中
                    if (intervalGetMsg > 60000L) { // 1分钟
                        isGet = true;
                    }
                } else { // 长
                    if (intervalGetMsg > 180000L) { // 3分钟
                        isGet = true;
                    }
                }
            }
        } else { // 熄屏
            // Screen off fetches when getIntervalGetMsg exceeds 3 min, 10 min or 1 h for short,
            // medium or long. For example, a during of 345600000 is medium, so 600001 fetches and
            // 600000 does not.
            long intervalGetMsg = MyProfile.getIntervalGetMsg(this);
            if (during < 259200000L) {  // 短
                if (intervalGetMsg > 180000L) { // 3分钟
                    isGet = true;
                }
            } else if (during < 432000000L) { // 中
                if (intervalGetMsg > 600000L) { // 10分钟
                    isGet = true;
                }
            } else { // 长
                if (intervalGetMsg > 3600000L) { // 1小时
                    isGet = true;
                }
            }
        }
        if (isGet) {
            // Recorded only on a yes, so a refused check leaves the previous fetch time in place.
            MyProfile.setLastGetMsg(this, System.currentTimeMillis()); // 设置自动获取消息时间间隔
        }
        return isGet;
    }

}
