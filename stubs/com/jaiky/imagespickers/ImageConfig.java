// Stand-in for the jaiky image picker's ImageConfig: colours, selection mode, crop and output folder of one picker run.
package com.jaiky.imagespickers;

import android.graphics.Color;

import java.util.ArrayList;

public class ImageConfig {
    ImageLoader imageLoader;
    int steepToolBarColor = Color.parseColor("#303030");
    int titleBgColor = Color.parseColor("#303030");
    int titleTextColor = Color.WHITE;
    int titleSubmitTextColor = Color.WHITE;
    boolean multiSelect = true;
    int maxSize = 9;
    boolean crop;
    int aspectX = 1;
    int aspectY = 1;
    int outputX = 500;
    int outputY = 500;
    String filePath = "/temp/pictures";
    ArrayList<String> pathList = new ArrayList<>();

    private ImageConfig() {
    }

    public static class Builder {
        private final ImageConfig config = new ImageConfig();

        public Builder(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
        }

        public Builder steepToolBarColor(int color) {
            config.steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            config.titleBgColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            config.titleTextColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            config.titleSubmitTextColor = color;
            return this;
        }

        public Builder mutiSelect() {
            config.multiSelect = true;
            return this;
        }

        public Builder mutiSelectMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder singleSelect() {
            config.multiSelect = false;
            return this;
        }

        // This picker has no camera cell; the call is accepted for the builder chain.
        public Builder showCamera() {
            return this;
        }

        public Builder crop() {
            config.crop = true;
            return this;
        }

        public Builder crop(int aspectX, int aspectY, int outputX, int outputY) {
            config.crop = true;
            config.aspectX = aspectX;
            config.aspectY = aspectY;
            config.outputX = outputX;
            config.outputY = outputY;
            return this;
        }

        // Folder under external storage for cropped images.
        public Builder filePath(String filePath) {
            config.filePath = filePath;
            return this;
        }

        // Images already selected.
        public Builder pathList(ArrayList<String> pathList) {
            config.pathList = pathList;
            return this;
        }

        public ImageConfig build() {
            return config;
        }
    }
}
