/*
 * Shows seven avatar category pages that the user can swipe through or pick from a tab strip at
 * the top. onCreate binds the views, styles the status bar, logs the page start with Xiaomi
 * statistics and calls setupPages. setupPages builds the fragments, hands them to a ViewPager
 * through FragmentTabAdapter and attaches a MagicIndicator whose titles come from tabTitles.
 * Position is the only link between pager and tabs: title i selects fragment i, so the titles and
 * the order of fragmentList must stay in step.
 */
package com.telvoro.fuyun;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.fragment.AvatarFragmentFive;
import com.telvoro.fuyun.fragment.AvatarFragmentSeven;
import com.telvoro.fuyun.fragment.AvatarFragmentSix;
import com.telvoro.fuyun.fragment.UserPortFragment1;
import com.telvoro.fuyun.fragment.UserPortFragment2;
import com.telvoro.fuyun.fragment.UserPortFragment3;
import com.telvoro.fuyun.fragment.UserPortFragment4;
import com.telvoro.fuyun.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class Window_portrait extends FragmentActivity implements View.OnClickListener {

    /**
     * Tab labels in display order; entry i labels the i-th fragment added in setupPages, so both
     * need seven entries in the same order.
     */
    private static final String[] tabTitles = new String[]{"唯美", "非主流", "情侣系列", "二次元动漫", "男生", "女生", "文字控"};

    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private MagicIndicator magicIndicator;
    private net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator commonNavigator;
    /**
     * Arrays.asList gives a fixed-size view of the array, so titles cannot be added or removed
     * through this list.
     */
    private List<String> tabTitleList = Arrays.asList(tabTitles);
    private List<android.support.v4.app.Fragment> fragmentList = new ArrayList<>();

    private UserPortFragment1 fragment1;
    private UserPortFragment2 fragment2;
    private UserPortFragment3 fragment3;
    private UserPortFragment4 fragment4;
    private AvatarFragmentFive fragment5;
    private AvatarFragmentSix fragment6;
    private AvatarFragmentSeven fragment7;

    private TextView statusBarView;
    private TextView titleText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ag);
        magicIndicator = (MagicIndicator) findViewById(R.id.es);
        viewPager = (ViewPager) findViewById(R.id.k1);
        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        titleText = (TextView) findViewById(R.id.ak);
        titleText.setText("精选头像");
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        // Opens the statistics page record under the same title shown in the header; onPause
        // closes it.
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(this, "精选头像");
        backButton.setOnClickListener(this);
        setupPages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
    }

    public void setupPages() {
        fragment1 = new UserPortFragment1();
        fragment2 = new UserPortFragment2();
        fragment3 = new UserPortFragment3();
        fragment4 = new UserPortFragment4();
        fragment5 = new AvatarFragmentFive();
        fragment6 = new AvatarFragmentSix();
        fragment7 = new AvatarFragmentSeven();
        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        fragmentList.add(fragment3);
        fragmentList.add(fragment4);
        fragmentList.add(fragment5);
        fragmentList.add(fragment6);
        fragmentList.add(fragment7);
        // The adapter gets the list in tab order, so position 0 is UserPortFragment1 under the
        // first title and position 6 is AvatarFragmentSeven under the last.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        // ViewPager raises any limit below 1 to its default of 1, so the page on each side of the
        // current one stays created.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0);
        // All three callbacks are empty; the tab strip follows the pager through
        // ViewPagerHelper.bind instead.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        commonNavigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(this);
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitleList == null ? 0 : tabTitleList.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator indicator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
                // MODE_MATCH_EDGE draws the underline across the full width of the selected title.
                indicator.setMode(net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator.MODE_MATCH_EDGE);
                indicator.setColors(Color.parseColor("#FFFFFF"));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView colorTransitionPagerTitleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
                // The first byte of this ARGB string is alpha, so unselected titles are partly
                // transparent white and shift toward opaque white as they become selected.
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#95FFFFFF"));
                colorTransitionPagerTitleView.setSelectedColor(Color.parseColor("#FFFFFF"));
                colorTransitionPagerTitleView.setTextSize(15);
                colorTransitionPagerTitleView.setText(tabTitleList.get(index));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a title jumps the pager to the page with the same index; for
                        // example, the fourth title, index 3, shows UserPortFragment4.
                        viewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator, so the underline and
        // title colors follow swipes as well as taps.
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.c8:
                finish();
                break;
        }
    }
}
