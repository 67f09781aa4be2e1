/*
 * Scroll listener that calls AutoLoadCallBack.execute when a list stops scrolling with its last
 * item on screen; onScroll only logs.
 */
package com.obtatec.supergou.addapplication;

import android.widget.AbsListView;

import com.obtatec.supergou.utils.LogUtils;

public class AutoLoadListener implements AbsListView.OnScrollListener{
    
    private static final String TAG = "AutoLoadListener";
    private AutoLoadCallBack mCallback;
    
    public AutoLoadListener(AutoLoadCallBack callback){
        mCallback = callback;
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        LogUtils.logd(TAG, LogUtils.getThreadName());
    }

    
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        // Fires only on the idle state. With 20 items, the last visible position must be 19.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount()-1){
            mCallback.execute();
        }
    }
    
    public interface AutoLoadCallBack {
        public void execute();
    }
}
