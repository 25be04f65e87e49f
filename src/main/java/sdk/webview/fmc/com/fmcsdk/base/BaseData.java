/*
 * Generic response envelope that Gson deserializes into a status code, a message and a typed
 * record; subclasses fix T to the record type of each endpoint.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器应答的公共外壳：code 为 "200" 表示成功
 */
public class BaseData<T> {
    private String code;
    /**
     * Gson fills msg from either JSON key, "msg" or "message".
     */
    @SerializedName(value = "msg", alternate = {"message"})
    private String msg;
    private T record;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

    @Override
    public String toString() {
        return "BaseData{code='" + code + "', msg='" + msg + "', record=" + record + "}";
    }
}
