/*
 * Tracks one touch gesture at a time on a ListView. ACTION_DOWN picks the row under the finger and
 * starts a VelocityTracker. ACTION_MOVE turns into a swipe once horizontal travel passes the touch
 * slop, and from then on drags and fades the row. ACTION_UP or CANCEL chooses between dismissing
 * the row and sliding it back. The per-gesture fields are shared across these calls and reset at
 * the end of each gesture, while mPaused is set by the scroll listener and blocks new gestures
 * during a scroll.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to dismiss it: past half the list's width, or flung, the row
 * slides out and DismissCallbacks.onDismiss gets its position; a shorter swipe slides it back. Set
 * it as the list's touch listener and makeScrollListener() as its scroll listener, so that a
 * scroll is not read as a swipe.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    /**
     * canDismiss is asked on touch down; if it returns false no tracker is started, so that row
     * cannot be swiped. onDismiss is called only after the slide-out animation has ended.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Horizontal distance in pixels that the finger must move before the gesture counts as a
     * swipe.
     */
    private final int mSlop;
    /**
     * Sixteen times the platform's minimum fling velocity. It is compared against velocities
     * computed over 1000 ms, so its unit is pixels per second.
     */
    private final int mMinFlingVelocity;
    /**
     * Duration in milliseconds of both the slide-out and the slide-back animations, taken from the
     * platform's short animation time.
     */
    private final long mAnimationTime;
    /**
     * The row being swiped. It is set only when canDismiss allowed it and is cleared at the end of
     * the gesture.
     */
    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private boolean mSwiping;
    private boolean mPaused;
    /**
     * Non-null from a DOWN on a dismissable row until the following UP or CANCEL. MOVE and UP use
     * it as the sign that DOWN chose a row.
     */
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or the idle state clears the
                // flag, so swipes can start again once the drag ends.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While paused, the press goes straight to the list so the scroll continues.
                if (mPaused) {
                    return false;
                }
                // Find the row under the finger.
                Rect rect = new Rect();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        // getPositionForView gives the adapter position, which differs from the
                        // child index i once the list has scrolled.
                        mDownPosition = mListView.getPositionForView(child);
                        if (mCallbacks.canDismiss(mDownPosition)) {
                            mDownView = child;
                            // Raw screen X; every later delta is measured against this value, also
                            // with getRawX.
                            mDownX = motionEvent.getRawX();
                            mVelocityTracker = VelocityTracker.obtain();
                            mVelocityTracker.addMovement(motionEvent);
                        }
                        break;
                    }
                }
                // The list still gets the press, for a click.
                return false;

            case MotionEvent.ACTION_MOVE:
                // No tracker means the press did not land on a dismissable row.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    // A swipe: the list must not also click, long-press or scroll.
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // A copy is changed instead of the live event and is recycled right after use;
                    // it is fed to the list as a cancel so the list drops its pressed state.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the list width. On a 1000 px list, a 250
                    // px drag gives 1 - 2*250/1000 = 0.5, and a drag of 500 px or more gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth()));
                    // Consuming the move keeps the list from handling it while the row is being
                    // dragged.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    break;
                }
                boolean swiped = mSwiping;
                float dx = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // A row is dismissed only on UP after a real swipe, and only if it is either past
                // half the width or flung fast enough in the drag's direction. On a 1000 px list,
                // a 600 px drag dismisses at any speed; a 300 px drag to the right dismisses only
                // if its rightward velocity reaches mMinFlingVelocity. A CANCEL never dismisses.
                boolean dismiss = motionEvent.getActionMasked() == MotionEvent.ACTION_UP && swiped
                        && (Math.abs(dx) > mListView.getWidth() / 2
                        || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX > 0) == (dx > 0)));
                // Copied into finals because the fields are cleared below, before the animation
                // listener runs.
                final View downView = mDownView;
                final int downPosition = mDownPosition;
                if (dismiss) {
                    downView.animate().translationX(dx > 0 ? mListView.getWidth() : -mListView.getWidth())
                            .alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            downView.animate().setListener(null);
                            // The row view is reused by the list, so it is put back in place.
                            downView.setTranslationX(0);
                            downView.setAlpha(1);
                            // The callback gets the position recorded at touch down, wrapped in a
                            // one-element array.
                            mCallbacks.onDismiss(mListView, new int[] { downPosition });
                        }
                    });
                } else if (swiped) {
                    // An unfinished swipe slides the row back and restores full opacity.
                    downView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                mSwiping = false;
                // The gesture is consumed only if a swipe happened, so the UP of a plain tap still
                // reaches the list and its click fires.
                return swiped;
        }
        return false;
    }
}
