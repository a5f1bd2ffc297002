/*
 * Hosts five community tabs in a ViewPager with a MagicIndicator title strip above it.
 * onCreateView inflates the layout. onActivityCreated then builds the page fragments in the same
 * order as tabTitleArray and attaches them through FragmentTabAdapter. It also adds a page
 * listener that writes AppConfig.boardId, and a CommonNavigator whose titles switch pages when
 * tapped. onActivityResult passes request code 16532 on to the first tab's fragment once it
 * exists.
 */
package com.telvoro.fuyun.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

import com.telvoro.fuyun.FragmentTabAdapter;
import com.telvoro.fuyun.R;
import com.telvoro.fuyun.community.HomeFragment;
import com.telvoro.fuyun.community.NewPostFragment;
import com.telvoro.fuyun.community.NewThreadFragment;
import com.telvoro.fuyun.community.PostlistTypeFiveFragment;
import com.telvoro.fuyun.community.PostlistTypeSixFragment;
import com.telvoro.fuyun.util.AppConfig;

public class CommunityTabsFragment extends Fragment {
    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator navigator;
    private MagicIndicator indicator;

    private HomeFragment sectionFragment;//版块
    private NewPostFragment announcementFragment;//官方公告
    private NewThreadFragment interactionFragment;//玩基互动
    private PostlistTypeFiveFragment matchFragment;//爆照交友
    private PostlistTypeSixFragment feedbackFragment;//投诉建议

    /**
     * Titles are index-aligned with the fragments list and with the boardId mapping in
     * onPageSelected, so reordering one means reordering all three.
     */
    private final String[] tabTitleArray = {"版块", "浮云官方公告", "玩基互动", "爆照交友", "投诉建议"};
    private List<String> tabTitleList = Arrays.asList(tabTitleArray);
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bi, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is forwarded before onActivityCreated has created sectionFragment. HomeFragment
        // receives only the request code, with result code 0 and null data.
        if (requestCode == 16532 && sectionFragment != null) {
            sectionFragment.onActivityResult(16532, 0, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        indicator = (MagicIndicator) getView().findViewById(R.id.es);
        viewPager = (ViewPager) getView().findViewById(R.id.k1);

        sectionFragment = new HomeFragment();
        announcementFragment = new NewPostFragment();
        interactionFragment = new NewThreadFragment();
        matchFragment = new PostlistTypeFiveFragment();
        feedbackFragment = new PostlistTypeSixFragment();

        // The order of these adds fixes the page positions: 0 is the section page and 4 is
        // feedback.
        fragments.add(sectionFragment);
        fragments.add(announcementFragment);
        fragments.add(interactionFragment);
        fragments.add(matchFragment);
        fragments.add(feedbackFragment);

        // Pages are managed by the activity's support FragmentManager, not this fragment's child
        // manager.
        pagerAdapter = new FragmentTabAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        // ViewPager raises a limit below 1 to 1, so each neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);

        // 默认选中第一个Fragment
        viewPager.setCurrentItem(0);

        // 对ViewPager进行监听，记录当前选中的页面编号
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The tab position maps to a key two higher: tab 0 gives "2" and tab 4 gives "6".
                // This listener is added after setCurrentItem(0), so the initial tab does not set
                // boardId.
                AppConfig.boardId = Integer.toString(position + 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        navigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(getActivity());
        // 设置标题与指示器的适配器
        navigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The list is built from a fixed array, so this returns 5.
                return tabTitleList == null ? 0 : tabTitleList.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int position) {
                // Each title shifts between the normal colour (white at alpha 0x95) and pure white
                // as its page scrolls in or out. Size 15 is in sp.
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView titleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
                titleView.setNormalColor(Color.parseColor("#95FFFFFF"));
                titleView.setSelectedColor(Color.parseColor("#FFFFFF"));
                titleView.setTextSize(15);
                titleView.setText(tabTitleList.get(position));
                // The final position captured here sends each title to its own page. That fires
                // onPageSelected, which updates boardId.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
                return titleView;
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator indicator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
                // MODE_MATCH_EDGE makes the underline as wide as the selected title view.
                indicator.setMode(net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator.MODE_MATCH_EDGE);
                indicator.setColors(Color.parseColor("#FFFFFF"));
                return indicator;
            }
        });

        //将指示器与ViewPager进行绑定
        indicator.setNavigator(navigator);
        // Binding forwards the pager's scroll and selection events to the indicator, so the strip
        // follows swipes as well as taps.
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(indicator, viewPager);
    }
}
