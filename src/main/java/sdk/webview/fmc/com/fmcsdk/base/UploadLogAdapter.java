/*
 * Adapter for a list of log files with a checkbox on each row. Each row shows the "filename" entry
 * of its map, and checked rows are remembered by position, so recycled rows show the right state.
 * Every check change is reported to the optional callback together with its position.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tendcloud.dot.DotOnCheckedChangeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.webview.fmc.com.fmcsdk.R;

public class UploadLogAdapter extends CommonAdapter {
    int _talking_data_codeless_plugin_modified;
    /**
     * Holds only checked positions; unchecking removes the key.
     */
    private Map<Integer, Boolean> map = new HashMap<>();
    private int thePosition;
    private CheckBoxCallBack checkBoxCallBack;
    List<Map<String, Object>> filesList;

    public UploadLogAdapter(Context context, List mDatas, int itemLayoutId, CheckBoxCallBack checkBoxCallBack) {
        super(context, mDatas, itemLayoutId);
        this.checkBoxCallBack = checkBoxCallBack;
        this.filesList = mDatas;
    }

    @Override
    public void convert(ViewHolder helper, Object item, final int position) {
        thePosition = position;
        CheckBox checkBox = (CheckBox) helper.getView(R.id.cb);
        TextView tv_name = (TextView) helper.getView(R.id.tv_name);
        // The new listener is attached before setChecked below, so a recycled checkbox that
        // changes state reports this row's position, with a state that already matches the map.
        checkBox.setOnCheckedChangeListener(DotOnCheckedChangeListener.getOnCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    map.put(position, true);
                } else {
                    map.remove(position);
                }
                if (checkBoxCallBack != null) {
                    checkBoxCallBack.selectCheckBox(isChecked, position);
                }
            }
        }));
        if (map != null && map.containsKey(position)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // Each item in the list must be a map with a non-null "filename" entry.
        tv_name.setText(filesList.get(position).get("filename").toString());

    }

    public interface CheckBoxCallBack {
        void selectCheckBox(boolean isChecked, int position);
    }

}
