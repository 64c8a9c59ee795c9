/*
 * Keeps the signed-in user's state in static fields shared by the whole process, and loads each
 * one lazily on first read, caching it until it is replaced or cleared. Most settings live in the
 * private preferences file prefs_lorsanor: follows, search filters, mate criteria, push options,
 * upgrade download, feeling text and time stamps. Each setter updates the cached field and commits
 * the matching keys, so later reads and later process starts agree. The user profile comes from
 * ProfileMapper instead, and loading it is what sets userId, which exist() tests.
 */
package com.lorsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.ApkInfo;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.Feeling;
import com.lorsanor.domain.PushSet;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MyProfile {

    // region 缓存
    public static boolean checkedAvatar = false;
    /**
     * Preferences handle cached by getSp; several methods open the same file by name directly,
     * which reaches the same stored data because the name and mode match.
     */
    private static SharedPreferences sp;
    /**
     * In-memory id lists with no preference backing; they are lost when the process ends or
     * clear() runs.
     */
    private static List<Integer> sayHies;
    private static List<Integer> toPhotos;
    /**
     * Null means follows have not yet been read from preferences; getFollows fills it once.
     */
    private static List<Integer> follows;
    private static QueryParams queryParams;
    /**
     * Cached profile; getProfile reloads it whenever it or its user id is null.
     */
    private static UserInfo profile;
    private static Feeling feeling;
    public static ChooseMate chooseMate;
    private static PushSet pushSet;
    private static ApkInfo apkInfo;
    /**
     * Time in milliseconds of the last accepted alarm; starting at 1 lets the first isAlarm call
     * pass, since the current time is far past 5001.
     */
    private static long lastAlarm = 1;
    /**
     * Positive only after a profile with a user id has been loaded; clear() resets it to 0, which
     * makes exist() false.
     */
    public static int userId;
    /**
     * Boxed so that null can mean not yet read from preferences.
     */
    private static Long lastOnline;
    private static Long lastGetMsg;
    private static ProfileMapper profileMapper;
    // endregion

    // region 私有方法
    private static ProfileMapper getProfileMapper(Context context) {
        // Created once with the first context passed in and reused by every later call.
        if (profileMapper == null) {
            profileMapper = new ProfileMapper(context);
        }
        return profileMapper;
    }
    // endregion

    // region 特定功能
    public static SharedPreferences getSp(Context context) {
        // Opened once; contexts passed on later calls are ignored.
        if (sp == null) {
            sp = context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE);
        }
        return sp;
    }

    public static String[] getAccount(Context context) {
        // Holds username then password; each is an empty string when never stored.
        String[] ret = new String[2];
        SharedPreferences sp = getSp(context);
        ret[0] = sp.getString("username", "");
        ret[1] = sp.getString("password", "");
        return ret;
    }

    public static void setAccount(Context context, String[] account) {
        // A null array is ignored; a non-null one needs at least two elements, or reading
        // account[1] throws.
        if (account != null) {
            SharedPreferences sp = getSp(context);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("username", account[0]);
            edit.putString("password", account[1]);
            // commit writes synchronously on the calling thread before returning.
            edit.commit();
        }
    }

    public static List<Integer> getSayHies() {
        // Created lazily so callers always get a non-null list; the same instance is returned each
        // time, so items callers add become the cached state.
        if (sayHies == null) {
            sayHies = new ArrayList<Integer>();
        }
        return sayHies;
    }

    public static void setSayHies(List<Integer> sayHies) {
        MyProfile.sayHies = sayHies;
    }

    public static List<Integer> getToPhotos() {
        if (toPhotos == null) {
            toPhotos = new ArrayList<Integer>();
        }
        return toPhotos;
    }

    public static void setToPhotos(List<Integer> toPhotos) {
        MyProfile.toPhotos = toPhotos;
    }
    // endregion

    public static boolean exist() {
        // userId is set only by getProfile, so this stays false until a profile with an id has
        // been loaded in this process.
        return userId > 0;
    }

    // region 清理MyProfile
    public static void clear() {
        // Resets per-user memory and the two feeling keys only; follows, query parameters, upgrade
        // info, account and the time stamps stay in memory and in preferences.
        userId = 0;
        profile = null;
        chooseMate = null;
        pushSet = null;
        feeling = null;
        // The feeling keys are removed only if sp was already opened through getSp; otherwise the
        // stored feeling text remains.
        if (sp != null) {
            sp.edit().remove("feeling_content").remove("feeling_new_content").commit();
        }

        if (sayHies != null) {
            // Emptying before dropping the reference also empties any list a caller still holds
            // from getSayHies.
            sayHies.clear();
            sayHies = null;
        }

        if (toPhotos != null) {
            toPhotos.clear();
            toPhotos = null;
        }
    }
    // endregion

    // region 关注
    public static List<Integer> getFollows(Context context) {
        if (follows == null) {
            String str = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE).getString(
                    "follows", null);
            // A missing or empty stored string gives an empty list; otherwise
            // StringUtils.convertList parses it.
            if (TextUtils.isEmpty(str)) {
                follows = new ArrayList<Integer>();
            } else {
                follows = StringUtils.convertList(str);
            }
        }
        return follows;
    }

    public static void setFollows(Context context, List<Integer> follows) {
        // Memory and storage are replaced together, so the cached list and the stored string stay
        // in step.
        MyProfile.follows = follows;

        SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("follows", StringUtils.listToString(follows));
        edit.commit();
    }
    // endregion

    // region 查询
    public static QueryParams getQueryParams(Context context) {
        if (queryParams == null) {
            // Unset keys fall back to age 0 to 80, height 0 to 220, and 0 for location, marriage
            // and income.
            queryParams = new QueryParams();
            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            queryParams.ageFrom = mPrefs.getInt("query_age_from", 0);
            queryParams.ageTo = mPrefs.getInt("query_age_to", 80);
            queryParams.location = mPrefs.getInt("query_location", 0);
            queryParams.heightFrom = mPrefs.getInt("query_height_from", 0);
            queryParams.heightTo = mPrefs.getInt("query_height_to", 220);
            queryParams.marriage = mPrefs.getInt("query_marriage", 0);
            queryParams.income = mPrefs.getInt("query_income", 0);
        }
        return queryParams;
    }

    public static void setQueryParams(Context context, QueryParams queryParams) {
        // queryParams must be non-null, because its fields are read right after assignment.
        MyProfile.queryParams = queryParams;

        SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("query_age_from", queryParams.ageFrom);
        edit.putInt("query_age_to", queryParams.ageTo);
        edit.putInt("query_location", queryParams.location);
        edit.putInt("query_height_from", queryParams.heightFrom);
        edit.putInt("query_height_to", queryParams.heightTo);
        edit.putInt("query_marriage", queryParams.marriage);
        edit.putInt("query_income", queryParams.income);
        edit.commit();
    }
    // endregion

    // region 用户信息
    public static UserInfo getProfile(Context context) {
        // A cached profile without a user id counts as not loaded, so each call queries the mapper
        // again until one with an id is found.
        if (profile == null || null == (profile.getUserId())) {
            profile = getProfileMapper(context).select();
            // userId keeps its previous value when the mapper returns null or a profile without an
            // id.
            if (profile != null && profile.getUserId() != null) {
                userId = profile.getUserId();
            }
        }
        return profile;
    }

    public static void setProfile(UserInfo profile) {
        // Null is ignored, keeping the previously cached profile.
        if (null != profile) {
            MyProfile.profile = profile;
        }
    }

    // 同时更新本地保存的资料
    public static void setProfile(Context context, UserInfo profile) {
        setProfile(profile);
        getProfileMapper(context).update(profile);
    }
    // endregion

    public static Feeling getFeeling(Context context) {
        if (feeling == null) {
            feeling = new Feeling();
            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            // Unset keys give empty strings for both texts.
            feeling.setContent(mPrefs.getString("feeling_content", ""));
            feeling.setNewContent(mPrefs.getString("feeling_new_content", ""));
        }
        return feeling;
    }

    public static void setFeeling(Context context, Feeling feeling) {
        // Unlike most setters here there is no null check, so feeling must be non-null.
        MyProfile.feeling = feeling;

        SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("feeling_content", feeling.getContent());
        edit.putString("feeling_new_content", feeling.getNewContent());
        edit.commit();
    }

    // region 匹配标准
    public static ChooseMate getChooseMate(Context context) {
        if (chooseMate == null) {
            // Defaults when unset are age 16 to 80, height 140 to 220, location 440000, and
            // education and income 0. These differ from the query defaults, so the two filters
            // start out different.
            chooseMate = new ChooseMate();
            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            chooseMate.setAgeFrom(mPrefs.getInt("choose_mate_age_from", 16));
            chooseMate.setAgeTo(mPrefs.getInt("choose_mate_age_to", 80));
            chooseMate.setLocation(mPrefs.getInt("choose_mate_location", 440000));
            chooseMate.setHeightFrom(mPrefs.getInt("choose_mate_height_from", 140));
            chooseMate.setHeightTo(mPrefs.getInt("choose_mate_height_to", 220));
            chooseMate.setEducation(mPrefs.getInt("choose_mate_education", 0));
            chooseMate.setIncome(mPrefs.getInt("choose_mate_income", 0));
        }
        return chooseMate;
    }

    public static void setChooseMate(Context context, ChooseMate chooseMate) {
        // Null leaves both the cache and storage unchanged.
        if (null != chooseMate) {
            MyProfile.chooseMate = chooseMate;

            SharedPreferences mPrefs = context.getSharedPreferences(
                    "prefs_lorsanor", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putInt("choose_mate_age_from", chooseMate.getAgeFrom());
            edit.putInt("choose_mate_age_to", chooseMate.getAgeTo());
            edit.putInt("choose_mate_location",
                    chooseMate.getLocation());
            edit.putInt("choose_mate_height_from",
                    chooseMate.getHeightFrom());
            edit.putInt("choose_mate_height_to",
                    chooseMate.getHeightTo());
            edit.putInt("choose_mate_education",
                    chooseMate.getEducation());
            edit.putInt("choose_mate_income", chooseMate.getIncome());
            edit.commit();
        }
    }
    // endregion

    // region 推送设置
    public static PushSet getPushSet(Context context) {
        if (pushSet == null) {
            // Defaults when unset: push open from 7 to 23, with sound and without vibration.
            pushSet = new PushSet();
            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            pushSet.setTimeFrom(mPrefs.getInt("push_set_time_from", 7));
            pushSet.setTimeTo(mPrefs.getInt("push_set_time_to", 23));
            pushSet.setOpen(mPrefs.getBoolean("push_set_open", true));
            pushSet.setSound(mPrefs.getBoolean("push_set_sound", true));
            pushSet.setVibrate(mPrefs.getBoolean("push_set_vibrate", false));
        }
        return pushSet;
    }

    public static void setPushSet(Context context, PushSet pushSet) {
        // Null leaves both the cache and storage unchanged.
        if (pushSet != null) {
            MyProfile.pushSet = pushSet;

            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putInt("push_set_time_from", pushSet.getTimeFrom());
            edit.putInt("push_set_time_to", pushSet.getTimeTo());
            edit.putBoolean("push_set_open", pushSet.isOpen());
            edit.putBoolean("push_set_sound", pushSet.isSound());
            edit.putBoolean("push_set_vibrate", pushSet.isVibrate());
            edit.commit();
        }
    }
    // endregion

    // region 下载
    public static ApkInfo getApkInfo(Context context) {
        if (apkInfo == null) {
            apkInfo = new ApkInfo();
            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            // The download id falls back to -1 when none has been stored.
            apkInfo.setDownId(mPrefs.getLong("upgrade_down_id", -1L));
            apkInfo.setName(mPrefs.getString("upgrade_name", ""));
        }
        return apkInfo;
    }

    public static void setApkInfo(Context context, ApkInfo apkInfo) {
        // Null leaves both the cache and storage unchanged.
        if (null != apkInfo) {
            MyProfile.apkInfo = apkInfo;

            SharedPreferences mPrefs = context.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putLong("upgrade_down_id", apkInfo.getDownId());
            edit.putString("upgrade_name", apkInfo.getName());
            edit.commit();
        }
    }
    // endregion

    public static long getLastAlarm() {
        return lastAlarm;
    }

    public static void setLastAlarm(long lastAlarm) {
        MyProfile.lastAlarm = lastAlarm;
    }

    // 距上次提醒超过5秒才返回true，并记下本次时间
    public static boolean isAlarm() {
        // Example: an accepted call at 10,000 ms sets lastAlarm; a call at 14,000 returns false
        // and leaves it as is, one at exactly 15,000 is still false because the test is strict,
        // and one at 15,001 returns true and moves lastAlarm forward.
        long currTime = System.currentTimeMillis();
        boolean b = false;
        if (currTime > (lastAlarm + 5 * 1000)) {
            lastAlarm = currTime;
            b = true;
        }
        return b;
    }

    // region 最近在线
    public static Long getLastOnline(Context context) {
        if (lastOnline == null) {
            SharedPreferences sp = getSp(context);
            // Read once; the Constant default applies when the key was never written.
            lastOnline = sp.getLong("last_online", Constant.DEFAULT_LAST_ONLINE);
        }
        return lastOnline;
    }

    public static void setLastOnline(Context context, Long lastOnline) {
        // Null is ignored, so this method can replace the cached time but never reset it to
        // unread.
        if (lastOnline != null) {
            MyProfile.lastOnline = lastOnline;
            SharedPreferences sp = getSp(context);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("last_online", lastOnline);
            edit.commit();
        }
    }

    public static long getActDuring(Context context) {
        // Milliseconds since the last online time; for example a stored 1,000,000 at a current
        // 1,060,000 gives 60,000.
        long during = System.currentTimeMillis() - getLastOnline(context);
        return during;
    }
    // endregion

    // region 消息时间
    public static Long getLastGetMsg(Context context) {
        if (lastGetMsg == null) {
            SharedPreferences sp = getSp(context);
            // Read once; the Constant default applies when the key was never written.
            lastGetMsg = sp.getLong("last_get_msg", Constant.DEFAULT_LAST_GET_MSG);
        }
        return lastGetMsg;
    }

    public static void setLastGetMsg(Context context, Long lastGetMsg) {
        if (lastGetMsg != null) {
            // Null is ignored; otherwise the cache and the stored key are updated together.
            MyProfile.lastGetMsg = lastGetMsg;
            SharedPreferences sp = getSp(context);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("last_get_msg", lastGetMsg);
            edit.commit();
        }
    }

    public static long getIntervalGetMsg(Context context) {
        // Same subtraction as getActDuring, applied to the last message fetch time; a stored
        // 500,000 at a current 530,000 gives 30,000.
        long interval = System.currentTimeMillis() - getLastGetMsg(context);
        return interval;
    }
    // endregion
}
