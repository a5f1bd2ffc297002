/*
 * Shows one forum board as two swipeable post lists, newest and hottest, each held in a fragment
 * inside a ViewPager. A MagicIndicator tab bar is bound to the pager, so swiping and tapping a tab
 * keep the two in step. The header shows the board's title, and the floating button opens the
 * new-thread screen with the board id as lid. When the device has a navigation bar, a spacer is
 * sized to its height.
 */
package com.telvoro.fuyun;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvoro.fuyun.ui.HotPostListFragment;
import com.telvoro.fuyun.ui.NewPostListFragment;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

public class Window_bbs_postlist extends FragmentActivity implements View.OnClickListener {
    private ViewPager viewPager;

    /**
     * Titles are matched to fragments by index, so this order must follow the order in which
     * fragments are added: "最新" with the new-post list and "最热" with the hot list.
     */
    private static final String[] TAB_TITLES = {"最新", "最热"};
    private CircleImageView newPostButton;
    //数据源
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentTabAdapter fragmentTabAdapter;
    //标签标题
    private List<String> mDataList = Arrays.asList(TAB_TITLES);
    private NewPostListFragment newPostListFragment;
    private HotPostListFragment hotPostListFragment;
    private TextView statusBarView,titleText;
    private ImageView backButton;
    //特定标签
    private MagicIndicator magicIndicator;
    private View spacerView;
    private CommonNavigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ax);
        magicIndicator=(MagicIndicator)findViewById(R.id.es);
        spacerView=findViewById(R.id.fh);
        viewPager=(ViewPager)findViewById(R.id.k1);
        statusBarView=(TextView)findViewById(R.id.kj);
        backButton=(ImageView)findViewById(R.id.c8);
        titleText=(TextView)findViewById(R.id.ak);
        newPostButton=(CircleImageView)findViewById(R.id.fj);
        // The header shows AppConfig.boardTitle, and the new-thread button passes AppConfig.boardId as
        // lid.
        titleText.setText(AppConfig.boardTitle);
        //设置沉侵式状态栏
        CommonUtils.applyStatusBarStyle(Window_bbs_postlist.this, statusBarView, getString(R.string.b8), getString(R.string.b7));
        backButton.setOnClickListener(this);
        newPostButton.setOnClickListener(this);
        initPagerAndTitleBar();
        // Runs after the pager and tab bar are set up and changes only the spacer.
        adjustStatusBarSpacer();
    }
    //兼容新全面屏手机
    public void adjustStatusBarSpacer() {
        // The spacer becomes visible and takes the navigation bar's height only when one is
        // reported; otherwise it keeps its layout defaults.
        if(CommonUtils.hasNavigationBar(this)){
            spacerView.setVisibility(View.VISIBLE);
            // The cast assumes the spacer's parent is a RelativeLayout; any other parent type
            // would make this line throw.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spacerView.getLayoutParams();
            layoutParams.height = CommonUtils.getNavigationBarHeight(this);
            spacerView.setLayoutParams(layoutParams);
        }
    }
    //加载标签和列表
    public void initPagerAndTitleBar(){
        newPostListFragment=new NewPostListFragment();
        hotPostListFragment=new HotPostListFragment();
        fragments.add(newPostListFragment);
        fragments.add(hotPostListFragment);
        fragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(fragmentTabAdapter);
        // ViewPager treats any limit below 1 as 1, so with two pages both fragments stay loaded.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0);
        //实例化上方标签
        navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The null guard reports zero tabs; with the fixed two-element list, the count is
                // 2.
                return mDataList == null ? 0 : mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                // Unselected titles use white with alpha 0x95, so they look dimmed next to the
                // opaque white of the selected tab.
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#95FFFFFF"));
                colorTransitionPagerTitleView.setSelectedColor(Color.parseColor("#FFFFFF"));
                colorTransitionPagerTitleView.setTextSize(15);
                colorTransitionPagerTitleView.setText(mDataList.get(index));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap moves the pager, and the ViewPagerHelper binding below carries the
                        // pager's scroll back to the indicator.
                        viewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_MATCH_EDGE stretches the underline across the full width of the selected
                // title.
                indicator.setMode(LinePagerIndicator.MODE_MATCH_EDGE);
                indicator.setColors(Color.parseColor("#FFFFFF"));
                return indicator;
            }
        });
        // Adjust mode spreads the two titles evenly across the bar instead of laying them out as a
        // scrollable strip.
        navigator.setAdjustMode(true);
        magicIndicator.setNavigator(navigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.c8:
                finish();
                break;
            case R.id.fj:
                intent.setClass(Window_bbs_postlist.this,Window_bbs_new.class);
                // The board id is sent under the key "lid", which the new-thread screen reads and
                // rejects when empty.
                intent.putExtra("lid", AppConfig.boardId);
                startActivity(intent);
                break;
        }
    }
}
