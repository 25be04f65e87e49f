/*
 * Keeps a process-wide singleton list of live activities plus a second list for activities added
 * through addCacheActivity, and can finish one activity, all activities of a class, or all of
 * them. Every instance method is synchronized on the single instance, so both lists are changed
 * only under that lock. Adds ignore null and duplicates.
 */
package sdk.webview.fmc.com.fmcsdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用内 Activity 栈管理（单例）。BaseActivity 在 onCreate 中加入，在 onDestroy 中移除
 */
public class AppManager {
    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();
    /**
     * 被系统保存过状态的 Activity
     */
    private final Stack<Activity> cacheActivityStack = new Stack<>();

    private AppManager() {
    }

    /**
     * Created lazily; the method is synchronized on the class so only one instance is made.
     */
    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public synchronized void addCacheActivity(Activity activity) {
        if (activity != null && !cacheActivityStack.contains(activity)) {
            cacheActivityStack.add(activity);
        }
    }

    /**
     * 当前Activity（最后加入的），没有时为 null
     */
    public synchronized Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }

    /**
     * 移除并结束指定的Activity（已在结束中的不再 finish）
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Removed from both lists before finishing, so a later currentActivity no longer returns
        // it.
        activityStack.remove(activity);
        cacheActivityStack.remove(activity);
        // onDestroy 里调用时（含旋转重建）已不需要再 finish
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /**
     * 结束该类的所有Activity
     */
    public synchronized void finishActivity(Class<?> cls) {
        // Matches are collected first because finishActivity removes from activityStack, and
        // changing it while iterating would throw ConcurrentModificationException.
        List<Activity> matched = new ArrayList<>();
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                matched.add(activity);
            }
        }
        for (Activity activity : matched) {
            finishActivity(activity);
        }
    }

    /**
     * 结束所有Activity
     */
    public synchronized void finishAllActivity() {
        // Copies and clears both lists before finishing; unlike finishActivity(Activity), only
        // isFinishing is checked here.
        List<Activity> all = new ArrayList<>(activityStack);
        activityStack.clear();
        cacheActivityStack.clear();
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
