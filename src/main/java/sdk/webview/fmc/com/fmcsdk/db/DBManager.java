/*
 * Keeps one DBManager per application context, built on a DBHelper. getDBManager is synchronized,
 * so concurrent first calls share one instance.
 */
package sdk.webview.fmc.com.fmcsdk.db;

import android.content.Context;

/**
 * 进程内唯一的数据库管理类（fmc.db）
 */
public class DBManager extends ADBManager {

    private static DBManager dbManager;
    private final Context appContext;

    private DBManager(Context appContext) {
        super(new DBHelper(appContext));
        this.appContext = appContext;
    }

    /**
     * Any Context may be passed in, because it is reduced to the application context before
     * comparing and storing it.
     */
    public static synchronized DBManager getDBManager(Context context) {
        Context appContext = context.getApplicationContext();
        // 应用上下文在进程内不变；变了（如测试中重建 Application）则重新打开
        if (dbManager == null || dbManager.appContext != appContext) {
            dbManager = new DBManager(appContext);
        }
        return dbManager;
    }
}
