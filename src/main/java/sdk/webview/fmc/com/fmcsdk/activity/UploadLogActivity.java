/*
 * Lists numbered .log files from a folder on external storage and hands the checked ones to
 * UploadLogPresenter for upload. updateDate builds filesList, the adapter's checkbox callback
 * writes each row's ischeck back into it, and the floating button sends every checked file's name
 * and index to the presenter. When an upload succeeds, uploadLogSuccess deletes the file and
 * removes its row. filesList is the state shared by the adapter and all of these callbacks.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.tendcloud.dot.DotOnclickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.UploadLogAdapter;
import sdk.webview.fmc.com.fmcsdk.interfaces.UploadLogView;
import sdk.webview.fmc.com.fmcsdk.presenter.UploadLogPresenter;
import sdk.webview.fmc.com.fmcsdk.util.FileUtil;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.view.LoginFrameStyleColorButton;

/**
 * Lists local log files and uploads the selected ones.
 */
public class UploadLogActivity extends BaseActivity<UploadLogView, UploadLogPresenter> implements UploadLogView, UploadLogAdapter.CheckBoxCallBack, View.OnClickListener {
    int _talking_data_codeless_plugin_modified;
    ListView listview;
    /**
     * Each entry holds "filename" as a String, "ischeck" as a Boolean, and "size" as a formatted
     * string; the same list is given to the adapter.
     */
    List<Map<String, Object>> filesList;
    private UploadLogAdapter adapter;
    LoginFrameStyleColorButton ok_btn;
    /**
     * 标题栏.
     */
    TitleBar titlebar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upload_log;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        listview = (ListView) findViewById(R.id.listview);
        ok_btn = (LoginFrameStyleColorButton) findViewById(R.id.floating);
        ok_btn.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        titlebar.setTitle(getString(R.string.upload_log));
        updateDate();
        ok_btn.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
    }

    /**
     * Scans <external storage>/fmc/<APP_NAME pref, default "fmsdk">/log; with APP_NAME "demo" that
     * is .../fmc/demo/log. When the folder is absent, filesList stays empty and no adapter is set.
     */
    void updateDate() {
        String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmc/" +
                PreferenceManager.getDefaultSharedPreferences(context).getString("APP_NAME", "fmsdk");
        File logpath = new File(rootpath + "/log");
        filesList = new ArrayList<>();
        if (logpath.exists()) {
            HashMap<String, Object> map;
            File[] files = logpath.listFiles();
            if (files != null) {
                for (File file : files) {
                    String filename = file.getName();
                    // only log files whose name starts with digits
                    if (filename.matches("^(\\d+)(.*)") && filename.endsWith(".log")) {
                        map = new HashMap<>();
                        map.put("filename", filename);
                        map.put("ischeck", false);
                        map.put("size", FileUtil.formatFileSize(file.length()));
                        filesList.add(map);
                    }

                }
            }
            adapter = new UploadLogAdapter(context, filesList, R.layout.uploadlog_item, this);
            listview.setAdapter(adapter);
        }
    }

    @Override
    protected UploadLogPresenter createPresenter() {
        return new UploadLogPresenter();
    }

    @Override
    public void selectCheckBox(boolean isChecked, int position) {
        // position is used directly as an index into filesList.
        filesList.get(position).put("ischeck", isChecked);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating) {
            for (int i = 0; i < filesList.size(); i++) {
                // Every map built in updateDate sets "ischeck", so this unboxing always finds a
                // value.
                if ((boolean) filesList.get(i).get("ischeck")) {
                    // One upload is started per checked file; the index is passed along, but
                    // uploadLogSuccess finds the row by file name.
                    presenter.uploadLog((String) filesList.get(i).get("filename"), i);
                }
            }
        }
    }

    @Override
    public void uploadLogSuccess(File file, int index) {
        ToastMessage(R.string.upload_success);
        file.delete();
        // 按文件名找行：先返回的上传已删过行，下标 index 可能已不是这个文件
        for (int j = filesList.size() - 1; j >= 0; j--) {
            if (file.getName().equals(filesList.get(j).get("filename"))) {
                filesList.remove(j);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
