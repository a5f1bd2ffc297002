// Stand-in for MagicIndicator's IPagerIndicator: drawn over the titles, follows the page scroll.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    // Bounds of each title inside the navigator's content.
    void onPositionDataProvide(List<Rect> titleBounds);
}
