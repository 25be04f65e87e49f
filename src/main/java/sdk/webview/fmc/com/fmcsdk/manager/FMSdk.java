/*
 * Holds one static flag that stays off until setIsAddWaterMark(true) is called and keeps its value
 * for the life of the process.
 */
package sdk.webview.fmc.com.fmcsdk.manager;

/**
 * SDK 全局开关
 */
public class FMSdk {

    // 拍照后是否在图片上加经纬度/时间水印
    private static boolean isAddWaterMark = false;

    public static void setIsAddWaterMark(boolean addWaterMark) {
        isAddWaterMark = addWaterMark;
    }

    public static boolean isIsAddWaterMark() {
        return isAddWaterMark;
    }
}
