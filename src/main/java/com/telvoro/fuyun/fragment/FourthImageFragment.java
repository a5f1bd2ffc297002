/*
 * Shows a single fixed picture: onCreateView inflates the shared one-image layout c9, and
 * onActivityCreated, after the view exists, puts drawable fg into the ImageView d2 found in it.
 */
package com.telvoro.fuyun.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvoro.fuyun.R;

public class FourthImageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c9, container, false);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        ((ImageView) getView().findViewById(R.id.d2)).setImageResource(R.drawable.fg);
    }
}
