package com.miriria.m.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of square cells, as many columns as fit the width. A long press
 * on a child that is IDraggable and canDrag() picks it up; it follows the finger and the other
 * children make room at the cell under it. On release the child moves to that cell and the
 * OnRearrangeListener is told the old and the new index. Clicks on the children reach them as
 * usual. When the grid is given less height than its rows need, it scrolls itself.
 */
public class DraggableGridView extends ViewGroup {

    /**
     * Implemented by children that may be dragged; others stay in place.
     */
    public interface IDraggable {
        boolean canDrag();
    }

    /** Columns are at least this wide. */
    private static final float MIN_CELL_SIZE_DP = 120;
    /** Space around each child inside its cell. */
    private static final float CELL_PADDING_DP = 4;

    private OnRearrangeListener onRearrangeListener;

    private final int touchSlop;
    private final int cellPadding;
    private int colCount = 1;
    private int cellSize = 0;
    private int contentHeight = 0;

    private float lastX, lastY, downX, downY;
    private int pressedIndex = -1;
    private int dragged = -1;
    private int lastTarget = -1;
    private boolean scrolling = false;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        cellPadding = (int) (CELL_PADDING_DP * getResources().getDisplayMetrics().density);
        // The dragged child is drawn over the others.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        this.onRearrangeListener = listener;
    }

    // ---------------------------------------------------------------- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int minCell = (int) (MIN_CELL_SIZE_DP * getResources().getDisplayMetrics().density);
        colCount = Math.max(1, available / minCell);
        cellSize = Math.max(0, available / colCount);
        int rows = (getChildCount() + colCount - 1) / colCount;
        contentHeight = rows * cellSize + getPaddingTop() + getPaddingBottom();

        int childSpec = MeasureSpec.makeMeasureSpec(getChildSize(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    private int getChildSize() {
        return Math.max(0, cellSize - 2 * cellPadding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            if (i == dragged) {
                layoutDragged();
            } else {
                int slot = getSlotOf(i);
                int left = getPaddingLeft() + (slot % colCount) * cellSize + cellPadding;
                int top = getPaddingTop() + (slot / colCount) * cellSize + cellPadding;
                getChildAt(i).layout(left, top, left + getChildSize(), top + getChildSize());
            }
        }
        clampScroll();
    }

    /**
     * The dragged child is centred under the finger.
     */
    private void layoutDragged() {
        int size = getChildSize();
        int left = (int) (lastX + getScrollX()) - size / 2;
        int top = (int) (lastY + getScrollY()) - size / 2;
        getChildAt(dragged).layout(left, top, left + size, top + size);
    }

    /**
     * The cell child i is shown in: its own, or while dragging the one it moves to so that the
     * dragged child's target cell is free.
     */
    private int getSlotOf(int i) {
        if (dragged == -1 || lastTarget == -1) {
            return i;
        }
        if (dragged < lastTarget && i > dragged && i <= lastTarget) {
            return i - 1;
        }
        if (dragged > lastTarget && i >= lastTarget && i < dragged) {
            return i + 1;
        }
        return i;
    }

    /**
     * Index of the cell at the point (in content coordinates), or -1 outside the cells.
     */
    private int getCellAt(float x, float y) {
        if (cellSize <= 0) {
            return -1;
        }
        int col = (int) Math.floor((x - getPaddingLeft()) / cellSize);
        int row = (int) Math.floor((y - getPaddingTop()) / cellSize);
        if (col < 0 || col >= colCount || row < 0) {
            return -1;
        }
        return row * colCount + col;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (dragged == -1 || dragged >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return dragged;
        }
        return i >= dragged ? i + 1 : i;
    }

    // ---------------------------------------------------------------- scrolling

    private int getMaxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    private void clampScroll() {
        int y = Math.max(0, Math.min(getScrollY(), getMaxScroll()));
        if (y != getScrollY()) {
            scrollTo(0, y);
        }
    }

    private void scrollByClamped(int dy) {
        int y = Math.max(0, Math.min(getScrollY() + dy, getMaxScroll()));
        if (y != getScrollY()) {
            scrollTo(0, y);
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                scrolling = false;
                removeCallbacks(longPressRunnable);
                int cell = getCellAt(x + getScrollX(), y + getScrollY());
                pressedIndex = cell < getChildCount() ? cell : -1;
                if (pressedIndex != -1) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (dragged != -1) {
                    moveDragged();
                } else if (!scrolling && Math.hypot(x - downX, y - downY) > touchSlop) {
                    // A finger that moves is not a long press.
                    removeCallbacks(longPressRunnable);
                    scrolling = getMaxScroll() > 0 && Math.abs(y - downY) > Math.abs(x - downX);
                } else if (scrolling) {
                    scrollByClamped((int) -dy);
                }
                break;
        }

        boolean handled = super.dispatchTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPressRunnable);
            pressedIndex = -1;
            scrolling = false;
            if (dragged != -1) {
                endDrag(action == MotionEvent.ACTION_UP);
            }
        }
        return handled;
    }

    /**
     * While a child is dragged or the grid scrolls, the children get no touches (they receive a
     * cancel), so the pressed child does not take the gesture as a click.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragged != -1 || scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void startDrag() {
        if (pressedIndex == -1 || pressedIndex >= getChildCount()) {
            return;
        }
        View child = getChildAt(pressedIndex);
        if (!(child instanceof IDraggable) || !((IDraggable) child).canDrag()) {
            return;
        }
        dragged = pressedIndex;
        lastTarget = pressedIndex;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        child.setAlpha(0.7f);
        child.setScaleX(1.1f);
        child.setScaleY(1.1f);
        requestLayout();
        invalidate();
    }

    /**
     * The dragged child follows the finger; over another cell the others make room there. Near
     * the top or bottom edge the grid scrolls on.
     */
    private void moveDragged() {
        int edge = cellSize / 3;
        if (lastY < edge) {
            scrollByClamped(-cellPadding * 2);
        } else if (lastY > getHeight() - edge) {
            scrollByClamped(cellPadding * 2);
        }
        int target = getCellAt(lastX + getScrollX(), lastY + getScrollY());
        if (target >= getChildCount()) {
            target = getChildCount() - 1;
        }
        if (target != -1 && target != lastTarget) {
            lastTarget = target;
            requestLayout();
        } else {
            layoutDragged();
        }
        invalidate();
    }

    /**
     * Puts the dragged child down. Released over another cell it moves there and the listener is
     * told; a cancelled gesture leaves the order as it was.
     */
    private void endDrag(boolean drop) {
        int from = dragged;
        int to = lastTarget;
        View child = getChildAt(from);
        child.setAlpha(1f);
        child.setScaleX(1f);
        child.setScaleY(1f);
        dragged = -1;
        lastTarget = -1;
        if (drop && to != -1 && to != from) {
            detachViewFromParent(from);
            attachViewToParent(child, to, child.getLayoutParams());
            if (onRearrangeListener != null) {
                onRearrangeListener.onRearrange(from, to);
            }
        }
        requestLayout();
        invalidate();
    }
}
