/*
 * Hosts a two-tab screen whose ViewPager pages are an avatar list fragment and a local-resource
 * fragment, in that order, with a MagicIndicator tab bar kept in step with the pager. onCreate
 * binds the views, styles the header, records a MiStat page start and calls setupTabs. setupTabs
 * builds the fragment list, the adapter and the indicator. A back press finishes the screen,
 * except while AppConfig.deleteOverlayShown is set and the second page is showing: then it
 * broadcasts a code to registered receivers instead. onPause records the page end.
 */
package com.telvoro.fuyun;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoro.fuyun.fragment.CollectFragment;
import com.telvoro.fuyun.fragment.VideoListFragment;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class Window_dynamic extends FragmentActivity implements View.OnClickListener{
    /**
     * Tab titles by position. Entries 0 and 1 pair with the order in which setupTabs adds the
     * fragments.
     */
    private static final String[] tabTitleArray = {"动态头像列表", "本地资源"};

    private MagicIndicator indicator;

    //主界面组件
    private TextView statusBarView, titleText;
    private ImageView backButton;

    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    /**
     * A fixed-size list backed by the array. The navigator adapter reads both its size and its
     * entries.
     */
    private List<String> tabTitles = Arrays.asList(tabTitleArray);
    private net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator navigator;

    private VideoListFragment avatarListFragment;
    private CollectFragment localResourceFragment;
    /**
     * Filled once in setupTabs and handed as-is to the pager adapter.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Reused for every broadcast. The extra is written again under the same key with the same
     * value each time.
     */
    private Intent broadcastIntent = new Intent("com.telvoro.fuyun.VIDEO_DATA_RECEIVER");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a6);

        //绑定组件
        indicator = (MagicIndicator) findViewById(R.id.es);

        viewPager = (ViewPager) findViewById(R.id.k1);

        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        titleText = (TextView) findViewById(R.id.ak);

        //配置组件
        titleText.setText("QQ动态头像");
        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        // The start is recorded only here, while the end is recorded on every onPause, so a return
        // from the background records no new start.
        MiStatInterface.recordPageStart(this, "QQ动态头像");

        backButton.setOnClickListener(this);

        //页面设置
        setupTabs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    //配置分类栏
    public void setupTabs() {
        //初始化各个fragment
        avatarListFragment = new VideoListFragment();
        localResourceFragment = new CollectFragment();

        //将初始化后的碎片添加到fragments列表
        fragments.add(avatarListFragment);
        // Added second, so it sits at index 1 of the list, the position onKeyDown checks with
        // getCurrentItem() == 1.
        fragments.add(localResourceFragment);

        //配置viewPager
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // ViewPager raises a limit below 1 to 1, so the neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0);

        navigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(this);
        navigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The count comes from the title list, which has two entries, so the bar shows one
                // title per page.
                return tabTitles == null ? 0 : tabTitles.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int position) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView simplePagerTitleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(Color.parseColor("#95FFFFFF"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#FFFFFF"));
                simplePagerTitleView.setTextSize(15);
                simplePagerTitleView.setText(tabTitles.get(position));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is final, so each title's listener keeps its own index and
                        // selects that page on a tap.
                        viewPager.setCurrentItem(position);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator indicator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
                // In match-edge mode the underline spans the full width of the selected title.
                indicator.setMode(net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator.MODE_MATCH_EDGE);
                indicator.setColors(Color.parseColor("#FFFFFF"));
                return indicator;
            }
        });
        navigator.setAdjustMode(true);
        indicator.setNavigator(navigator);

        // Forwards the pager's scroll and selection events to the indicator, so swipes move the
        // underline. Title taps move the pager through the listeners above.
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(indicator, viewPager);
    }

    //点击事件监听器
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.c8:
                finish();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //实现物理返回键监听事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With an overlay open on tab 2, back sends the broadcast and returns false without
            // calling super or finish, so the screen stays open. Every other back press finishes
            // it.
            if(AppConfig.deleteOverlayShown && viewPager.getCurrentItem() == 1) {
                //向第二个fragment发送广播
                sendDataBroadcast();

                return false;
            }else{
                finish();
            }
        }

        // Reached after finish() on a plain back press and for every other key.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the broadcast action with extra "Data" set to 1002 to any receiver registered for that
     * action.
     */
    public void sendDataBroadcast(){
        //存入要传输的数据
        broadcastIntent.putExtra("Data", 1002);
        //发送广播
        sendBroadcast(broadcastIntent);
    }
}
