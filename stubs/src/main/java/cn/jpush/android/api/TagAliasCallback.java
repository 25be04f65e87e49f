// Stand-in for JPush's Android client (cn.jpush.android.api.TagAliasCallback), which no registry serves:
// the callback JPushInterface.setAliasAndTags answers through.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
