package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * 最近一次定位（pref LON_LAT_DESC 的 JSON）：经度、纬度、位置描述
 */
public class GPSBean {
    public String sLon;
    public String sLat;
    public String Position;
}
