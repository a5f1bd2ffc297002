// Stand-in for the jaiky image picker's ImageLoader: the caller's way of drawing an image file into an ImageView.
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Context context, String path, ImageView imageView);
}
