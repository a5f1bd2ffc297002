package com.telvoro.fuyun.fragment;

import android.os.Bundle;
import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvoro.fuyun.R;

/**
 * Shows one fixed drawable in the shared c9 layout; the other image fragments differ only in the
 * drawable.
 */
public class ThirdImageFragment extends l {
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c9, container, false);
    }

    @Override
    public void f(Bundle state) {
        super.f(state);
        ((ImageView) i().findViewById(R.id.d2)).setImageResource(R.drawable.ff);
    }
}
