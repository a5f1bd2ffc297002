// Stand-in for liji ImageZoom's ImageZoom: opens the full-screen viewer for one image URL or a list at a position.
package com.liji.imagezoom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageZoom {

    public static void show(Context context, String url) {
        show(context, 0, Collections.singletonList(url));
    }

    public static void show(Context context, int position, List<String> urls) {
        Intent intent = new Intent(context, ImageZoomActivity.class);
        intent.putStringArrayListExtra(ImageZoomActivity.EXTRA_URLS, new ArrayList<>(urls));
        intent.putExtra(ImageZoomActivity.EXTRA_POSITION, position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
