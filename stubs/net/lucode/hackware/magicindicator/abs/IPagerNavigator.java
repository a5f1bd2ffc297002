// Stand-in for MagicIndicator's IPagerNavigator: the view a MagicIndicator shows, driven by the ViewPager.
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onAttachToContainer();

    void onDetachFromContainer();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void notifyDataSetChanged();
}
