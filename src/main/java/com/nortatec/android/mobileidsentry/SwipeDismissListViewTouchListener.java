/*
 * Tracks one touch at a time on the list. ACTION_DOWN finds the row under the finger and checks
 * canDismiss. ACTION_MOVE becomes a swipe once the horizontal travel passes the touch slop and
 * beats the vertical travel. ACTION_UP or ACTION_CANCEL then slides the row out or back, and while
 * swiping the row follows the finger and fades. After a slide-out, the row's translation and alpha
 * are reset before onDismiss runs, because ListView reuses row views.
 */
package com.nortatec.android.mobileidsentry;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Dismisses a list row that is swiped sideways past half its width: the row slides out and the
 * callbacks get its position. No swipe starts while the list scrolls (see makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    /**
     * Length of the slide-out and snap-back animations, in milliseconds.
     */
    private static final long ANIMATION_TIME = 200;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /** Positions come in reverse order, so removing them one by one keeps the rest valid. */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView m_lvList;
    private final DismissCallbacks m_oCallbacks;
    /**
     * Least movement, in pixels, before a move counts as a swipe, taken from the system's scaled
     * touch slop.
     */
    private final int m_iSlop;
    /**
     * Set while the user drags the list, so a touch that begins during a drag starts no swipe.
     */
    private boolean m_bPaused = false;
    private float m_fDownX;
    private float m_fDownY;
    private boolean m_bSwiping = false;
    private View m_oDownView;
    /**
     * Position of the touched row, copied before the state is reset so the end action reports the
     * row that was swiped.
     */
    private int m_iDownPosition = ListView.INVALID_POSITION;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        m_lvList = listView;
        m_oCallbacks = callbacks;
        m_iSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                m_bPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Hit testing uses view-local x and y, while the deltas below use raw screen
                // coordinates so they stay steady as the row moves. Returning false lets the list
                // handle the press as usual.
                m_oDownView = m_bPaused ? null : childAt((int) event.getX(), (int) event.getY());
                if (m_oDownView != null) {
                    m_iDownPosition = m_lvList.getPositionForView(m_oDownView);
                    // A row that may not be dismissed is dropped here, so later moves on it are
                    // ignored.
                    if (!m_oCallbacks.canDismiss(m_iDownPosition)) m_oDownView = null;
                    m_fDownX = event.getRawX();
                    m_fDownY = event.getRawY();
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (m_oDownView == null) return false;
                float fDeltaX = event.getRawX() - m_fDownX;
                // With a slop of 16, a move of 20 across and 5 down starts a swipe, while 20
                // across and 30 down does not.
                if (!m_bSwiping && Math.abs(fDeltaX) > m_iSlop && Math.abs(fDeltaX) > Math.abs(event.getRawY() - m_fDownY)) {
                    m_bSwiping = true;
                    // Keeps the list from taking over the touch for scrolling once the swipe has
                    // begun.
                    m_lvList.requestDisallowInterceptTouchEvent(true);
                    // Let the list drop the press it started for this touch.
                    MotionEvent oCancel = MotionEvent.obtain(event);
                    oCancel.setAction(MotionEvent.ACTION_CANCEL);
                    m_lvList.onTouchEvent(oCancel);
                    oCancel.recycle();
                }
                if (m_bSwiping) {
                    m_oDownView.setTranslationX(fDeltaX);
                    // Alpha falls linearly with distance: at half the row's width it is 0.5, and
                    // it stays at 0 beyond the full width.
                    m_oDownView.setAlpha(Math.max(0f, 1f - Math.abs(fDeltaX) / m_oDownView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that never became a swipe is left to the list.
                if (m_oDownView == null || !m_bSwiping) {
                    m_oDownView = null;
                    return false;
                }
                final View oView = m_oDownView;
                final int iPosition = m_iDownPosition;
                float fDistance = event.getRawX() - m_fDownX;
                // Only a real lift past half the width dismisses, and a cancelled touch always
                // snaps back. For a 400-pixel row, lifting 201 pixels away dismisses, while 200
                // does not.
                boolean bDismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(fDistance) > oView.getWidth() / 2f;
                // State is cleared at once so a new touch can start while the animation is still
                // running.
                m_oDownView = null;
                m_bSwiping = false;
                if (bDismiss) {
                    // Slides the row one full width in the direction of the swipe.
                    oView.animate().translationX(Math.signum(fDistance) * oView.getWidth()).alpha(0).setDuration(ANIMATION_TIME)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    oView.setTranslationX(0);
                                    oView.setAlpha(1);
                                    m_oCallbacks.onDismiss(m_lvList, new int[] {iPosition});
                                }
                            });
                } else {
                    oView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME);
                }
                return true;

            default:
                return false;
        }
    }

    private View childAt(int x, int y) {
        Rect oRect = new Rect();
        for (int i = 0; i < m_lvList.getChildCount(); i++) {
            View oChild = m_lvList.getChildAt(i);
            oChild.getHitRect(oRect);
            if (oRect.contains(x, y)) return oChild;
        }
        return null;
    }
}
