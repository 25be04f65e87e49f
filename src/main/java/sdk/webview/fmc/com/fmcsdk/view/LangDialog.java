/*
 * Dialog that lists language records at 80% of the screen width and reports the position of the
 * tapped row to a registered listener. Each row shows a fixed display name chosen from the
 * record's language code.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tendcloud.dot.DotOnItemClickListener;

import java.util.List;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.CommonAdapter;
import sdk.webview.fmc.com.fmcsdk.base.ViewHolder;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;

public class LangDialog extends Dialog {
    int _talking_data_codeless_plugin_modified;
    private final Context context;
    private final List<DDTypeBean.RecordsBean> list;
    public ClickListenerInterface clicklistener;

    public LangDialog(@NonNull Context context, List<DDTypeBean.RecordsBean> list) {
        super(context);
        this.context = context;
        this.list = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lang_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        // On a 1080 px wide screen this gives a dialog 864 px wide; the height is left unchanged.
        lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕宽度80%
        dialogWindow.setAttributes(lp);
        ListView listView = findViewById(R.id.listview);
        LangAdapter langAdapter = new LangAdapter(context, list, R.layout.item_lang);
        listView.setAdapter(langAdapter);
        // The click handler is wrapped before it is installed, and the position is forwarded only
        // if a listener has been registered by the time of the click.
        listView.setOnItemClickListener(DotOnItemClickListener.getDotOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clicklistener != null) {
                    clicklistener.onItemClick(position);
                }
            }
        }));
    }

    /**
     * Can be called before or after the dialog is shown, because the listener is read only when a
     * row is clicked.
     */
    public void setOnItemClicklistener(ClickListenerInterface clicklistener) {
        this.clicklistener = clicklistener;
    }

    public interface ClickListenerInterface {
        void onItemClick(int position);
    }

    class LangAdapter extends CommonAdapter<DDTypeBean.RecordsBean> {

        public LangAdapter(Context context, List<DDTypeBean.RecordsBean> mDatas, int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
        }

        @Override
        public void convert(ViewHolder helper, DDTypeBean.RecordsBean item, final int position) {
            // Codes are matched ignoring case, and a record with any other code sets no text on
            // its row.
            if (item.getCode().equalsIgnoreCase("zh-CN")) {
                helper.setText(R.id.text1, "简体中文");
            } else if (item.getCode().equalsIgnoreCase("EN-US")) {
                helper.setText(R.id.text1, "English");
            } else if (item.getCode().equalsIgnoreCase("zh-CHT")) {
                helper.setText(R.id.text1, "繁體中文");
            }
        }

    }
}
