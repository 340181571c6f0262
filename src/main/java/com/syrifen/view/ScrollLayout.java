/*
 * Lays its children side by side, one container width apart, and scrolls between them with a
 * Scroller. A drag moves the scroll position directly. On release or a programmatic call,
 * scrollToScreen clamps the target, starts the animation and sets scrolling, and computeScroll
 * runs the finish callback once that animation stops. recycleScreen rotates children only while
 * the layout is idle, so the visible screen does not change.
 */
package com.syrifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏滚动容器：每个子视图占满一屏，scrollToScreen 平滑滚到某一屏，手指拖动后停在最近的一屏。
 * 打开 exchange 后，recycleScreen 把当前屏之前的各屏移到末尾，当前屏成为第 0 屏，滚动因此可以一直向前循环。
 * 每次滚动停下时调用 setOnFinishCallback 设置的回调。
 */
public class ScrollLayout extends ViewGroup {

    private final Scroller scroller;
    private int curScreen = 0;
    private boolean exchange = false;
    private boolean touched = false;
    private boolean scrolling = false;
    private float lastX;
    private Runnable finishCallback;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setExchange(boolean exchange) {
        this.exchange = exchange;
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean isScrollFinished() {
        return scroller.isFinished();
    }

    public int getCurScrollScreen() {
        return curScreen;
    }

    public void setOnFinishCallback(Runnable callback) {
        finishCallback = callback;
    }

    public void scrollToScreen(int screen) {
        // The target is clamped to the children: with 5 children, 7 becomes 4, and with none it
        // becomes 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        curScreen = screen;
        int dx = screen * getWidth() - getScrollX();
        // The duration is one millisecond per pixel with a 300 ms floor, so moving 2160 pixels
        // takes 2160 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.max(300, Math.abs(dx)));
        scrolling = true;
        invalidate();
    }

    public void recycleScreen() {
        if (!exchange || curScreen <= 0 || !scroller.isFinished()) {
            return;
        }
        // Each pass moves child 0 to the end without a relayout: children A B C D with curScreen 2
        // become C D A B, and scrolling to 0 keeps C in view.
        for (int i = 0; i < curScreen; i++) {
            View first = getChildAt(0);
            removeViewInLayout(first);
            addViewInLayout(first, -1, first.getLayoutParams(), true);
        }
        curScreen = 0;
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (scrolling) {
            scrolling = false;
            if (finishCallback != null) {
                finishCallback.run();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-applies the current screen's offset so that a size change keeps the same child in
        // view.
        scrollTo(curScreen * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                scroller.abortAnimation();
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive dx and scrolls right. The result is held
                // between 0 and the last screen's offset.
                int dx = (int) (lastX - event.getX());
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                // Snaps to the screen nearest the midpoint: with width 1000, scrollX 1600 gives
                // 2100 / 1000 = 2 and scrollX 1400 gives 1. A zero width keeps curScreen and so
                // avoids a division by zero.
                scrollToScreen(getWidth() == 0 ? curScreen : (getScrollX() + getWidth() / 2) / getWidth());
                break;
        }
        // Always returns true, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
