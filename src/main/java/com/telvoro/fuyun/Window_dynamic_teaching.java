/*
 * Shows a four-page tutorial in a ViewPager, one image fragment per page, with a row of circles
 * and a title that shows the current page number. The page count in the title comes from the
 * fragment list's size. A page-change listener rewrites the title on each selection, and circle
 * taps move the pager. ViewPagerHelper keeps the circles in step with swipes. A MiStat page start
 * is recorded in onCreate and a page end in onPause, and the back image finishes the screen.
 */
package com.telvoro.fuyun;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvoro.fuyun.fragment.FirstImageFragment;
import com.telvoro.fuyun.fragment.FourthImageFragment;
import com.telvoro.fuyun.fragment.SecondImageFragment;
import com.telvoro.fuyun.fragment.ThirdImageFragment;
import com.telvoro.fuyun.indicator.CircleNavigator;
import com.telvoro.fuyun.util.CommonUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

public class Window_dynamic_teaching extends FragmentActivity implements View.OnClickListener{

    private MagicIndicator indicator;

    //主界面组件
    private TextView statusBarView, titleText;
    private ImageView backButton;
    private RelativeLayout headerLayout;

    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;

    /**
     * Holds the four pages in display order. Its size drives both the title count and the number
     * of circles.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a7);

        //绑定组件
        indicator = (MagicIndicator) findViewById(R.id.dl);

        viewPager = (ViewPager) findViewById(R.id.jz);

        statusBarView = (TextView) findViewById(R.id.kj);
        backButton = (ImageView) findViewById(R.id.c8);
        headerLayout = (RelativeLayout) findViewById(R.id.j0);
        titleText = (TextView) findViewById(R.id.ak);

        //配置组件
        CommonUtils.applyStatusBarStyle(this, statusBarView, "#212121", "#1A1A1A");
        MiStatInterface.recordPageStart(this, "QQ动态头像制作教程");

        headerLayout.setBackgroundColor(Color.parseColor("#1A1A1A"));
        // Set by hand to page 1 of 4, because the listener added below only runs on later page
        // changes. The "4" matches the four fragments added next.
        titleText.setText("动态头像制作教程(1/4)");

        backButton.setOnClickListener(this);

        //添加各个fragment
        fragments.add(new FirstImageFragment());
        fragments.add(new SecondImageFragment());
        fragments.add(new ThirdImageFragment());
        fragments.add(new FourthImageFragment());

        //配置viewPager
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        //对viewpager滑动的监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //设置标题
                titleText.setText("动态头像制作教程(" + Integer.toString(position + 1) +"/" + fragments.size() + ")");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CircleNavigator indicatornavigator = new CircleNavigator(this);
        // One circle per fragment, so adding a page to the list needs no change here.
        indicatornavigator.setCircleCount(fragments.size());
        indicatornavigator.setNormalCircleColor(Color.parseColor("#757575"));
        indicatornavigator.setSelectedCircleColor(Color.WHITE);
        indicatornavigator.setCircleClickListener(new CircleNavigator.CircleClickListener() {
            @Override
            public void onCircleClick(int index) {
                // A circle's index is used directly as the page index.
                viewPager.setCurrentItem(index);
            }
        });

        indicator.setNavigator(indicatornavigator);

        ViewPagerHelper.bind(indicator, viewPager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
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
}
