package com.telvoro.fuyun;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends u {

    List<l> fragments = new ArrayList<>();

    public FragmentTabAdapter(q fm, List<l> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public l a(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // 不调用父类实现
    }
}
