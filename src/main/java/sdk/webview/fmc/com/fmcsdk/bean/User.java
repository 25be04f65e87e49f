/*
 * Models the current-user reply, in which BaseData wraps one Record. Most profile fields come from
 * the parsed reply and have only getters. accessToken, password, phone and email also have
 * setters, so local code can fill or change them before the user is stored.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 当前用户（/uc/user/getUserInfo），accessToken 与 password 由本地填入后保存
 */
public class User extends BaseData<User.Record> {

    public static class Record {
        private String userId;
        private String loginId;
        private String userName;
        private String accessToken;
        private String password;
        private String defaultLang;
        private String phone;
        private String email;
        private String employeeType;
        private String department;

        public String getUserId() {
            return userId;
        }

        public String getLoginId() {
            return loginId;
        }

        public String getUserName() {
            return userName;
        }

        public String getAccessToken() {
            return accessToken;
        }

        /**
         * Any field that was never set stays null, so code reading a stored user has to allow for
         * a null token.
         */
        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getPassword() {
            return password;
        }

        /**
         * After a successful password change, PresionInfoPresenter.modifyPassword sets the new
         * value here and saves the user again, so the stored copy matches the server.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        public String getDefaultLang() {
            return defaultLang;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmployeeType() {
            return employeeType;
        }

        public String getDepartment() {
            return department;
        }
    }
}
