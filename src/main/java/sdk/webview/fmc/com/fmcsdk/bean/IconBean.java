package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * record 为一个字符串：密码强度等级（/pa/common/staff/getPwdLevel）或 base64 头像（/uc/user/getIcon）
 */
public class IconBean extends BaseData<String> {
}
