/*
 * List view that is its own scroll listener: it notices when the user stops scrolling at the
 * bottom, asks a listener to load more rows, and shows a footer loading view meanwhile. onScroll
 * records whether the last row is visible and where the visible range ends; onScrollStateChanged
 * acts on that once scrolling goes idle. setLoadingView and setListener must be called before the
 * list is scrolled, since the footer and the listener are both used there.
 */
package com.telvoro.fuyun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class Footer_ListView extends ListView implements AbsListView.OnScrollListener{

    private View footerView;
    public boolean canLoadMore = true;
    /**
     * visibleEnd is the position just past the last visible row; lastVisibleEnd keeps its value
     * from the last idle, so one bottom position triggers at most one load.
     */
    private int visibleEnd=0, lastVisibleEnd=0;

    public Footer_ListView(Context context) {
        super(context);
        super.setOnScrollListener (this);
    }

    public Footer_ListView(Context context, AttributeSet attrs) {
        super (context, attrs);
        super.setOnScrollListener (this);
    }

    public Footer_ListView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    public void setLoadingView(int layoutId){

        footerView= ((LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutId,null);
        this.addFooterView(footerView,null,false);
    }

    public interface OnLoadMoreListener{
        void onLoadMore();
    }

    private OnLoadMoreListener listener;

    public void setListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the visible rows reach the end, e.g. first 10 plus 5 visible of 15 gives 15 ==
        // 15.
        canLoadMore =firstVisibleItem+visibleItemCount==totalItemCount;
        visibleEnd=firstVisibleItem+visibleItemCount;
    }
    public void finishLoading(){

        footerView.setVisibility(GONE);
        // The next onScroll callback recomputes canLoadMore, so this only holds until the list
        // scrolls again.
        canLoadMore=false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {


        // Loads only when scrolling stops at the bottom with a different end than at the last
        // idle, so resting at the same bottom twice does not repeat the request.
        if(canLoadMore && scrollState==OnScrollListener.SCROLL_STATE_IDLE && visibleEnd!=lastVisibleEnd){
            listener.onLoadMore();
            footerView.setVisibility(VISIBLE);
            lastVisibleEnd= visibleEnd;
        }
        else if(!canLoadMore && scrollState==OnScrollListener.SCROLL_STATE_IDLE){
            footerView.setVisibility(GONE);
            lastVisibleEnd=visibleEnd;
        }
    }

}
