/*
 * Shows a grid of five tool entries and opens the matching activity when one is tapped. The icons
 * and labels arrays are index-aligned and are added to MenuAdapter in order, so a grid position
 * equals the array index used by the click switch. The third entry is added with flag 1 and the
 * rest with 0. Tapping that entry opens the login screen unless AppConfig.isLoggedIn is true.
 */
package com.telvoro.fuyun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_autograph;
import com.telvoro.fuyun.Window_dynamic;
import com.telvoro.fuyun.Window_login;
import com.telvoro.fuyun.Window_lumine;
import com.telvoro.fuyun.Window_portrait;
import com.telvoro.fuyun.Window_qzonelansss;
import com.telvoro.fuyun.adapter.MenuAdapter;
import com.telvoro.fuyun.util.AppConfig;

public class ProfileGridFragment extends Fragment {
    private GridView gridView;
    private MenuAdapter adapter;
    /**
     * Must stay the same length as labels, because the loop below runs over icons.length and
     * indexes labels with the same i.
     */
    private int[] icons = {R.drawable.g6, R.drawable.g5,R.drawable.g7, R.drawable.g3, R.drawable.g2};
    private String[] labels = {"精选头像", "蓝色说说", "QQ动态头像","名片背景", "艺术签名"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bf, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gridView = (GridView) getView().findViewById(R.id.cr);
        adapter = new MenuAdapter(getActivity(), gridView);
        gridView.setAdapter(adapter);

        // 加入数据
        for (int i = 0; i < icons.length; i++) {
            // Index 2 (QQ动态头像) is the only entry added with a third argument of 1.
            if(i == 2){
                adapter.addItem(icons[i], labels[i], 1);
            }else{
                adapter.addItem(icons[i], labels[i], 0);
            }
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent  = new Intent();
                // The grid position follows the label order, from 0 for 精选头像 to 4 for
                // 艺术签名.
                switch (position){
                    case 0:
                        intent.setClass(getActivity(), Window_portrait.class);
                        getActivity().startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), Window_qzonelansss.class);
                        getActivity().startActivity(intent);
                        break;
                    case 2:
                        // The login state is read at click time, so signing in later lets the same
                        // tap reach Window_dynamic without rebuilding the grid.
                        if(!AppConfig.isLoggedIn){
                            intent.setClass(getActivity(), Window_login.class);
                            getActivity().startActivity(intent);
                        }else {
                            intent.setClass(getActivity(), Window_dynamic.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 3:
                        intent.setClass(getActivity(), Window_lumine.class);
                        getActivity().startActivity(intent);
                        break;
                    case 4:
                        intent.setClass(getActivity(), Window_autograph.class);
                        getActivity().startActivity(intent);
                        break;
                    case 5:
                        intent.setClass(getActivity(), Window_autograph.class);
                        getActivity().startActivity(intent);
                        break;
                }
            }
        });
    }
}
