/*
 * Static access to the logged-in User stored through PreferencesHelper. Each getter reloads the
 * saved user and returns an empty string when none is stored, so the token, name and id follow the
 * latest saveUser or clearUserInfo call.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import sdk.webview.fmc.com.fmcsdk.bean.User;

/**
 * 用户信息
 */

public class UserHelper {
    public static void saveUser(User user) {
        PreferencesHelper.saveData(user);
    }

    public static User getSavedUser() {
        return PreferencesHelper.getData(User.class);
    }

    public static String getToken() {
        User user = getSavedUser();
        if (user != null) {
            return user.getRecord().getAccessToken();
        }else {
            return "";
        }
    }

    public static String getUserName(){
        User user = getSavedUser();
        if (user != null) {
            return user.getRecord().getUserName();
        }else {
            return "";
        }
    }

    public static String getUserId(){
        User user = getSavedUser();
        if (user != null) {
            return user.getRecord().getUserId();
        }else {
            return "";
        }
    }

    public static void clearUserInfo() {
        PreferencesHelper.remove(User.class);
    }

}
