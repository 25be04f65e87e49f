/*
 * Callbacks that PresionInfoPresenter drives for profile field edits, avatar upload and fetch, and
 * offline photo uploads, which echo back the record and its list index.
 */
package sdk.webview.fmc.com.fmcsdk.interfaces;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;
import sdk.webview.fmc.com.fmcsdk.db.Record;

public interface PresionInfoView extends BaseView {
    void modifyUserInfoSuccess(String key, String newinfo);

    void uploadImgForClientSuccess();

    void uploadImgForClientOnError();

    void uploadDBImgOnError();

    void uploadDBImgsuccess(Record record, int index);

    void getIconUrlSuccess(String iconUrl);

    void getIconUrlError();
}
