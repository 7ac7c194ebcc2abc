package com.sydelia.farmersmarket.ui.favorite;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }
    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) { }
    public AbsListView.OnScrollListener makeScrollListener() { return null; }
    public boolean onTouch(View view, MotionEvent motionEvent) { return false; }
}
