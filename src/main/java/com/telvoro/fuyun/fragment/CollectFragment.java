/*
 * Lists the locally saved .dynamic files in a grid, or an empty-state view when there are none.
 * onActivityCreated finds the views, builds the VideoAdapter and runs a first scan, and
 * refreshList fills collectFiles from one directory through scanDirectory and hands each path to
 * the adapter. While the fragment is started, a DataReceiver registered in onStart listens for the
 * app's broadcast and either rescans or clears the adapter's selection, and onStop unregisters it.
 */
package com.telvoro.fuyun.fragment;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;

import okhttp3.OkHttpClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.telvoro.fuyun.adapter.VideoAdapter;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class CollectFragment extends Fragment {
    private OkHttpClient httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
    private funNa helper = new funNa();
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    private DataReceiver receiver;
    private GridView gridView;
    private VideoAdapter adapter;
    private List<String> collectFiles = new ArrayList<>();
    private LinearLayout emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bb, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws if the receiver is not registered; the catch absorbs that, and
        // nulling the field drops the old instance.
        try {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here must be matched by the unregister in onStop(). Senders must broadcast
        // exactly the action string below.
        receiver = new DataReceiver();

        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("com.telvoro.fuyun.VIDEO_DATA_RECEIVER");

        getActivity().registerReceiver(receiver, itFilter);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // This runs before onStart in the fragment lifecycle, so gridView and adapter already
        // exist by the time the receiver can deliver a broadcast.
        gridView = (GridView) getView().findViewById(R.id.cr);
        emptyView = (LinearLayout) getView().findViewById(R.id.fp);
        adapter = new VideoAdapter(getActivity(), gridView, emptyView);
        gridView.setAdapter(adapter);
        refreshList();
    }

    public void refreshList() {
        // The path list is emptied before each scan so only the files found this time are counted.
        collectFiles.clear();
        scanDirectory(CommonUtils.getAppFilesDir() + "files/collect/");

        if (collectFiles == null || collectFiles.size() < 1) {
            gridView.setVisibility(GridView.GONE);
            emptyView.setVisibility(GridView.VISIBLE);
        } else {
            gridView.setVisibility(GridView.VISIBLE);
            emptyView.setVisibility(GridView.GONE);

            for (int i = 0; i < collectFiles.size(); i++) {
                // Passes the full path, the part of it between "collect/" and ".dynamic" as
                // returned by substringBetween, and the fixed values 50000 and 0.
                adapter.addVideo(collectFiles.get(i), CommonUtils.substringBetween(collectFiles.get(i), "collect/", ".dynamic"), 50000, 0);
            }
        }
    }

    //搜索目录
    public void scanDirectory(String path) {
        File directory = new File(path);
        File[] files = directory.listFiles();

        if (files != null) {
            // Only the top level is read, with no recursion. listFiles gives null when the path is
            // not a readable directory, which leaves the list empty. The test is a substring
            // match, so a file named a.dynamic.bak also counts.
            for (File f : files) {
                if (f.isFile() && f.toString().contains(".dynamic")) {
                    collectFiles.add(f.toString());
                }
            }
        }
    }

    //数据广播接收器
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and falls to default; 1001 rescans the directory and 1002
            // clears the adapter's selection.
            int dataType = intent.getIntExtra("Data", 0);

            switch (dataType) {
                case 1001:
                    refreshList();
                    break;
                case 1002:
                    adapter.clearSelection();
                    break;
                default:
                    break;
            }
        }
    }
}
