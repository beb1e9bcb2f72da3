/*
 * Lets RecyclerView items be dragged left to reveal a view behind them, keeping at most one item
 * open. onInterceptTouchEvent watches the list's touches and takes over the gesture once a
 * mostly-horizontal move passes the touch slop. onTouchEvent then moves the item's content view
 * with each move, and the back view follows from the right. On release or fling, ScrollHelper
 * animates the item to fully open or closed with a Scroller, stepping frames posted on the item
 * view. Registered as a scroll listener as well, it closes the open item whenever the list's
 * scroll state changes.
 */
package com.obtenor.online.apps.inc.vobeapp.view.swipe;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

/**
 * 向左滑动RecyclerView的item，显示背后的View
 */
public class HorizontalSwipeForRecyclerView extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {

    private static final Logger LOGGER = Logger.getLogger(HorizontalSwipeForRecyclerView.class);

    private RecyclerView recyclerView;

    private ScrollHelper scrollHelper;

    /**
     * Down coordinates are the reference for deciding whether later moves are horizontal and past
     * the slop.
     */
    private float downY;

    private float downX;

    /**
     * X of the last handled move, so each move applies only its own delta.
     */
    private float previousX;

    /**
     * Set once a horizontal drag is claimed. While true, interception stays on and onTouchEvent
     * moves the item. Reset on up or cancel.
     */
    private boolean isScrollingHorizontally;

    private int touchSlop;

    private GestureDetectorCompat detector;

    /**
     * Item under the finger at ACTION_DOWN. It is null if there is none or it cannot be swiped,
     * and it is cleared when the gesture ends.
     */
    private SwipeableViewHolder downViewHolder;

    /**
     * Item currently left fully open, tracked so it can be closed when another item is dragged or
     * the list scrolls.
     */
    private SwipeableViewHolder openViewHolder;

    /**
     * Limit for a rightward pull: 24 dp converted with dpi/160. For example, 480 dpi gives 72 px.
     */
    private float maxTranslationX;

    public HorizontalSwipeForRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        Context context = recyclerView.getContext();

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();

        maxTranslationX = (24 * PollGeometry.getInstance().getDpi()) / 160f;

        detector = new GestureDetectorCompat(context, new FlingListener());

    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Stays true during a claimed horizontal drag so RecyclerView keeps sending events to
        // onTouchEvent.
        boolean isInterceptTouch = true;
        if (isScrollingHorizontally) {

        } else {

            //判断当前是否空闲，
            if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {

                // The list is already scrolling, so vertical scrolling keeps the gesture.
                isInterceptTouch = false;
            } else {

                //如果处于动画状态，也不拦截点击
                if (scrollHelper != null && scrollHelper.isScrolling()) {
                    isInterceptTouch = false;
                } else {
                    int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            downViewHolder = getViewHolder(downX, downY);
                            // A fresh helper per press. Its isScrolling result blocks new gestures
                            // while an item animates.
                            scrollHelper = new ScrollHelper(rv.getContext(), downViewHolder);
                            isInterceptTouch = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float deltaXAbs = Math.abs(event.getX() - downX);
                            float deltaYAbs = Math.abs(event.getY() - downY);
                            //横向移动距离大于纵向且超过touchSlop
                            boolean isMovedFar = deltaXAbs > deltaYAbs && deltaXAbs > touchSlop;
                            isInterceptTouch = false;
                            if (isMovedFar) {
                                if (downViewHolder != null) {

                                    float currentTranslation = getCurrentTranslation(downViewHolder);
                                    //向右滑动，或者在未偏移时向左滑动
                                    boolean leftToRight = event.getX() - downX > 0;
                                    // A leftward drag is claimed only from rest, so on an already
                                    // open item only a rightward drag is taken.
                                    boolean rightToLeft = event.getX() - downX < 0 && currentTranslation == 0;
                                    if (leftToRight || rightToLeft) {
                                        // Closes a different open item first, which keeps at most
                                        // one open.
                                        if (openViewHolder != null && downViewHolder != openViewHolder) {
                                            dismissOpened();
                                        }
                                        // Shown before the drag so it is visible as the content
                                        // slides away.
                                        downViewHolder.getBackView().setVisibility(View.VISIBLE);
                                        isScrollingHorizontally = true;
                                        LOGGER.i("isScrollingHorizontally = " + isScrollingHorizontally);
                                        previousX = event.getX();
                                        isInterceptTouch = true;
                                    }
                                }
                            }

                            break;
                        default:
                            isInterceptTouch = false;
                            break;
                    }
                }
            }
        }
        return isInterceptTouch;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {

        // 快速移动回调刷新
        detector.onTouchEvent(event);

        if (isScrollingHorizontally) {
            int action = MotionEventCompat.getActionMasked(event);

            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    // For example, with previousX 300, x 280 and translation -50, dx is -20 and
                    // the new translation is -70.
                    float dx = event.getX() - previousX;

                    float currentTranslation = getCurrentTranslation(downViewHolder);
                    currentTranslation = currentTranslation + dx;

                    // At or right of zero, the item is no longer open.
                    if (currentTranslation >= 0) {
                        openViewHolder = null;
                    }

                    if (currentTranslation > maxTranslationX) {
                        currentTranslation = maxTranslationX;
                    } else {
                        float minTranslationX = getMinTranslationX(downViewHolder);

                        // The result is clamped to [-backWidth, maxTranslationX]. For example,
                        // with a back width of 200, -210 becomes -200 and the item counts as open.
                        if (currentTranslation < minTranslationX) {
                            //超过最小值，使用最左侧的最小值；
                            currentTranslation = minTranslationX;
                            openViewHolder = downViewHolder;
                        }
                    }

                    setTranslation(downViewHolder, currentTranslation);
                    previousX = event.getX();
                    break;
                }
                //抬起，
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {

                    // Skipped when a fling has already started an animation.
                    if (!scrollHelper.isScrolling()) {
                        float currentTranslation = getCurrentTranslation(downViewHolder);
                        float minTranslationX = getMinTranslationX(downViewHolder);

                        // Half-open item: with min -200, a translation of -80 lies above -100 and
                        // closes, while -150 opens fully.
                        if (currentTranslation > minTranslationX && currentTranslation < 0) {
                            //未过一半则收回，否则完全展开
                            if (currentTranslation > minTranslationX / 2) {
                                scrollHelper.startScroll(1);
                                updateOpenViewHolder(1);
                            } else {
                                scrollHelper.startScroll(-1);
                                updateOpenViewHolder(-1);
                            }
                        }
                        //    向右移动是  直接恢复
                        if (currentTranslation > 0) {
                            scrollHelper.startScroll(-1);
                        }
                    }
                    // Reset even without animation, so the next press starts a new interception.
                    isScrollingHorizontally = false;
                    downViewHolder = null;
                    LOGGER.i("isScrollingHorizontally = " + isScrollingHorizontally);
                    break;
                }
            }
        }
    }


    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * 获取按压item的 View
     */
    private SwipeableViewHolder getViewHolder(float x, float y) {
        // Returns null when nothing is under the point, the holder is not a SwipeableViewHolder,
        // or canBeSwiped is false.
        SwipeableViewHolder viewHolder = null;
        View findChildViewUnder = recyclerView.findChildViewUnder(x, y);
        if (findChildViewUnder != null) {
            RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(findChildViewUnder);
            if (childViewHolder instanceof SwipeableViewHolder) {
                viewHolder = (SwipeableViewHolder) childViewHolder;
                if (!viewHolder.canBeSwiped()) {
                    // 当前item，不是可以被用来向左滑的
                    viewHolder = null;
                }
            }
        }

        return viewHolder;
    }

    private static float getCurrentTranslation(SwipeableViewHolder viewHolder) {
        return viewHolder.getContentView().getTranslationX();
    }

    // 也被 ScrollHelper 的run 方法调用
    private static void setTranslation(SwipeableViewHolder viewHolder, float x) {
        // 改变 content 的内容
        viewHolder.getContentView().setTranslationX(x);

        // 获取 背后的 View 的 宽度
        int backViewWidth = viewHolder.getBackView().getWidth();
        // Keeps the back view against the content's right edge. At x 0 it is shifted right by its
        // full width, and at x = -width it sits in place.
        viewHolder.getBackView().setTranslationX(backViewWidth + x);


        // Progress is x over the negative back width. For example, x -50 with width 200 gives
        // 0.25, which scales both the back view's alpha and the callback.
        float percentage = Math.abs(x / getMinTranslationX(viewHolder));

        viewHolder.getBackView().setAlpha(percentage * viewHolder.getItemAlpha());
        viewHolder.onSwipeProgress(percentage);


    }

    /**
     * Most negative translation, where the back view is fully revealed.
     */
    private static int getMinTranslationX(SwipeableViewHolder viewHolder) {
        return -viewHolder.getBackView().getWidth();
    }

    public void dismissOpened() {
        if (openViewHolder != null) {
            // A positive direction makes startScroll animate the translation to 0.
            new ScrollHelper(recyclerView.getContext(), openViewHolder).startScroll(1);
            openViewHolder = null;
        }
    }

    private void updateOpenViewHolder(float velocityX) {

        // A negative velocity means the item is animating open, so it becomes the open one.
        if (velocityX < 0) {
            openViewHolder = downViewHolder;
        } else {
            openViewHolder = null;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any scroll state change closes the open item.
        dismissOpened();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }

    private class FlingListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector tracking the gesture, so it can report a fling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;

            if (downViewHolder != null && scrollHelper != null) {
                LOGGER.i("onFling, velocityX=" + velocityX);
                // The sign of the velocity picks the target: positive closes, negative opens
                // fully.
                scrollHelper.startScroll(velocityX);
                updateOpenViewHolder(velocityX);
                result = true;
            }

            return result;
        }
    }

    /**
     * 用 {@link Scroller} 将 item 从当前的 TranslationX 动画滚动到收回或展开的位置，
     * 在 {@link ScrollHelper#run()} 中通过 {@link Scroller#computeScrollOffset()} 逐帧更新
     */
    private static class ScrollHelper implements Runnable {

        private Scroller scroller;

        private SwipeableViewHolder viewHolder;

        private int lastX = 0;

        private ScrollHelper(Context context, SwipeableViewHolder viewHolder) {
            this.viewHolder = viewHolder;
            scroller = new Scroller(context);
        }

        /**
         * @param velocityX 方向
         */
        public void startScroll(float velocityX) {
            // Any current translation right of zero always returns to 0. Otherwise the direction
            // sign chooses 0 or the leftmost position. For example, x -80, negative direction and
            // width 200 give dx -120, animating from -80 to -200.
            int x = (int) getCurrentTranslation(viewHolder);



            int dx;

            if (x > 0) {
                dx = -x;
            } else {
                // 快速移动
                if (velocityX > 0) {
                    dx = -x;
                } else {
                    dx = getMinTranslationX(viewHolder) - x;
                }
            }

            scroller.startScroll(x, 0, dx, 0);

            // Matches the scroller's start, so run applies only real position changes.
            lastX = x;

            // Posting to the item view runs the frames on its UI thread.
            viewHolder.getItemView().post(this);
        }

        @Override
        public void run() {
            //是否移动结束， 如果结束了，就停止动画
            if (scroller.isFinished()) {
                LOGGER.i("scroller finished");
            } else {
                boolean more = scroller.computeScrollOffset();
                //获取当前位置进行动画
                int currX = scroller.getCurrX();

                // Skips setting the translation when the scroller has not moved a whole pixel.
                if (lastX != currX) {
                    setTranslation(viewHolder, currX);
                    lastX = currX;
                }

                if (more) {
                    // Schedules the next frame about 16 ms later until computeScrollOffset reports
                    // the animation done.
                    viewHolder.getItemView().postDelayed(this, 16);
                }
            }
        }

        boolean isScrolling() {
            // A new Scroller reports finished, so this is false until startScroll runs.
            return !scroller.isFinished();
        }
    }


}
