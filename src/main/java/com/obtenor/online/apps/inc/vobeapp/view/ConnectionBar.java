/*
 * Shows network state as a thin strip. setConnectionStatus reads connectivity and the server
 * response time from AppUtils and sorts them into connected, slow or disconnected. It then picks a
 * transition: two reusable translation animators slide the strip in from the left or out to the
 * right across the display width, changeColor tints the background, and a slow link adds ten
 * looping ImageView "runners" as children. currentColor and slowConnectionRunnerStarted carry
 * state between calls, so each call changes only what differs from the last state it applied.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.AppUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class ConnectionBar extends FrameLayout{

    private  final static Logger LOGGER = Logger.getLogger(ConnectionBar.class);

    /**
     * These are the values of connectedStatus; setConnectionStatus writes 1 and 3 as literals that
     * match CONNECTED and DISCONNECTED.
     */
    private static final int CONNECTED    = 1;
    private static final int SLOWEST      = 2;
    private static final int DISCONNECTED = 3;

    private  int           colorDisconnected;
    private  int           sdk;
    /**
     * Display width in pixels, read once in init. It sets the slide distance, the runners' track
     * length and the scale of runner widths.
     */
    private  int           stopX;
    private  ValueAnimator hideAnim;
    private  ValueAnimator showAnim;

    private int     connectedStatus       = 1; //1 - Connected, 2 - slowest, 3 - disConnected
    private boolean slowConnectionRunnerStarted = false;
    /**
     * Holds the looping runner animators so stopSlowConnectionRunner can cancel them. The flag
     * above stops a second set from starting while one is active.
     */
    private final List<ValueAnimator> runnerAnims = new ArrayList<ValueAnimator>();

    /**
     * Last colour sent to changeColor for the bar. It starts as 0, which equals Color.TRANSPARENT.
     * changeColor animates from this value, so callers set it right after each bar colour change.
     */
    private int currentColor;

    public ConnectionBar(Context context) {
        super(context);
        init(context, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init(Context context, AttributeSet attrs){

        // API level check: Jelly Bean and later use setBackground, earlier levels use
        // setBackgroundDrawable.
        sdk = Build.VERSION.SDK_INT;
        if(sdk<Build.VERSION_CODES.JELLY_BEAN){
            setBackgroundDrawable(getResources().getDrawable(R.drawable.connection_circle));
        }else{
            setBackground(getResources().getDrawable(R.drawable.connection_circle));
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        stopX = size.x;

        // Hiding slides from rest to one full width to the right; showing slides from one width to
        // the left back to rest. Both animators are made once and reused, and setConnectionStatus
        // checks whether either is running.
        hideAnim = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0, stopX);
        showAnim = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, -stopX, 0);
        colorDisconnected = getResources().getColor(R.color.connecting_red_red);

    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Forces the bar to span from 0 to the right edge it was given, at a height of 3 px, and
        // lays children out in that 3 px band.
        int leftPad = 0;
        int rightPad = right;
        int width = rightPad - leftPad;

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = width;
        params.height = 3;
        this.setLayoutParams(params);

        this.setMeasuredDimension(width, 3);

        super.onLayout(changed, leftPad, 0 , rightPad, 3);
    }


    public void setConnectionStatus(){
        // Calls made during a slide are dropped; the first call after the slide ends evaluates the
        // state again.
        if(hideAnim.isRunning()||showAnim.isRunning()) return;


        connectedStatus = AppUtils.isConnected(getContext())?1:3;

        long serverResponseTime = AppUtils.getServerResponseTime();
        // Example: connected with a response time of 6000 ms becomes SLOWEST, while 4999 ms stays
        // CONNECTED. A disconnected device stays DISCONNECTED whatever the time.
        if(connectedStatus==CONNECTED && serverResponseTime>=5000L) connectedStatus = SLOWEST;

        LOGGER.v("-----------connectedStatus    :" +connectedStatus);

        // The red tint is applied only once. Later disconnected calls fall to the branches below.
        // changeColor runs before currentColor is updated, so it fades from the previous colour.
        if(connectedStatus==DISCONNECTED && currentColor!= colorDisconnected){ // No Internet connection
            stopSlowConnectionRunner();
            changeColor(colorDisconnected,this,0);
            currentColor = colorDisconnected;
        }
        else if(getVisibility()==View.VISIBLE && connectedStatus==CONNECTED){ // Connection Bar is Visible but went Online
            startHideAnimation();
            stopSlowConnectionRunner();
        }
        else if(connectedStatus==CONNECTED){ // went Online
            stopSlowConnectionRunner();
        }
        else if(connectedStatus==DISCONNECTED && getVisibility()==View.VISIBLE){ // No Internet connection although Conenction Bar is visible.
            stopSlowConnectionRunner();
        }else  { // "SLOWEST" connection. Need to start "Running Man" logic
            LOGGER.v( "slowConnectionRunnerStarted   :" +slowConnectionRunnerStarted);
            if(connectedStatus != SLOWEST|| !slowConnectionRunnerStarted) { // not "SLOWEST" connection OR Slow Connection Runner is OFF

                // Hide ConnectionBar when the connection is slowest, the runner is off and the bar is still visible
                if (connectedStatus == SLOWEST && !slowConnectionRunnerStarted && getVisibility()==View.VISIBLE ) {
                    LOGGER.v(  "*** ??????????????? *** ");
                    startHideAnimation();

                } else {
                    // This is the show path. For a slow link, the bar's own tint is cleared to
                    // transparent so only the runners are coloured, and runners start only if none
                    // are active.
                    setVisibility(View.VISIBLE);
                    if(connectedStatus == SLOWEST) {

                        if(currentColor!=Color.TRANSPARENT){
                            changeColor(Color.TRANSPARENT,this,0);
                            currentColor = Color.TRANSPARENT;
                        }

                        if(!slowConnectionRunnerStarted) startSlowConnectionRunner(serverResponseTime);
                    }
                    // The slide-in takes 1200 ms with constant speed.
                    showAnim.setDuration(1200);
                    showAnim.setInterpolator(new LinearInterpolator());
                    showAnim.start();
                }

            }
        }

    }


    /**
     * Does nothing unless runners were started. If the bar itself is GONE, every child is removed
     * at once. Otherwise each child fades over 1000 ms and removes itself when its fade ends.
     * Every child view is removed, runner or not.
     */
    private void stopSlowConnectionRunner(){

        if(slowConnectionRunnerStarted){
            // iterate backwards so removing a child does not skip the next one
            for(int i=getChildCount()-1;i>=0;i--){
                final View view = getChildAt(i);
                if( getVisibility() == GONE ){
                    removeView(view);
                } else {
                    ValueAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f,0.0f);
                    fadeOut.setDuration(1000);
                    fadeOut.addListener(new AnimatorListenerAdapter() {
                        final   View viewToFadeOut = view;
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            removeView(viewToFadeOut);
                        }
                    });
                    fadeOut.start();
                }
            }

            // Listeners are removed before cancel so that no runner listener runs during
            // cancellation. Clearing the list lets the next start build a fresh set.
            for(ValueAnimator anim : runnerAnims) { anim.removeAllListeners(); anim.cancel(); }
            runnerAnims.clear();
            LOGGER.i( "stopSlowConnectionRunner"  );
            slowConnectionRunnerStarted = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startSlowConnectionRunner(long slowness){

        LOGGER.i("********* startSlowConnectionRunner; slowness: "+slowness  );

        slowConnectionRunnerStarted = true;

        // Base time unit taken from the response time and clamped to 30..90. Example: 5000 ms
        // gives 5000/100 = 50; 12000 ms gives 120, which is clamped to 90.
        long basicVal = slowness>1000L?slowness/100L:(1L+slowness)/10L;
        basicVal = Math.min(Math.max(basicVal,30),90);
        // Adds ten runners tagged 1 to 10. Each stays invisible until its delayed animation
        // begins.
        for(int i=1; i<= 10; i++){

            final ImageView runner = new ImageView(getContext());

            if(sdk<Build.VERSION_CODES.JELLY_BEAN) runner.setBackgroundDrawable(getResources().getDrawable(R.drawable.connection_running_man));
            else runner.setBackground(getResources().getDrawable(R.drawable.connection_running_man));
            runner.setVisibility(INVISIBLE);
            runner.setTag(i);

            changeColor(getResources().getColor(R.color.connecting_green_blue),runner,0);
            // Random extra width. Example with stopX 1080 and basicVal 50: stopX/50 is 21 and
            // basicVal/15 is 3 by integer division, so randy is from 3 to just under 66. With a
            // base width of 1080/20 = 54, each runner is about 57 to 119 px wide.
            int randy = (int) ((Math.random()*(double)(stopX/50) + 1.0) * (basicVal/15L));

            int runnerWidth = stopX/20;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.width = runnerWidth+randy;
            layoutParams.height = 3;
            addView(runner, layoutParams);

            // Each runner moves from fully past the left edge to fully past the right edge, so it
            // enters and leaves out of sight.
            ValueAnimator runnerAnim = ObjectAnimator.ofFloat(runner, View.TRANSLATION_X, 0-layoutParams.width, stopX+layoutParams.width);

            runnerAnim.setRepeatCount(ValueAnimator.INFINITE);
            runnerAnim.setInterpolator(new LinearInterpolator());
            // With basicVal 50, each pass lasts 10000 ms and runner i starts after i*1000 ms, so
            // the ten runners leave one second apart and then loop forever.
            runnerAnim.setDuration(basicVal*200L);
            runnerAnim.setStartDelay(i*20L*basicVal);
            runnerAnim.addListener(new AnimatorListenerAdapter() {
                final  ImageView view = runner;

                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(VISIBLE);
                }
            });

            runnerAnims.add(runnerAnim);
            runnerAnim.start();

        }
    }


    /**
     * Fades over 1000 ms from the bar's currentColor, even when view is a runner, to colorTo using
     * ArgbEvaluator. Each step is applied as an SRC_ATOP colour filter on view's background, so
     * view must have a background. A null delay means no start delay.
     */
    private void changeColor(int colorTo, final View view, Integer delay){
        ValueAnimator changeColorAnimation = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                currentColor,
                colorTo
        );
        changeColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer color =  (Integer) animator.getAnimatedValue();
                view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
            }
        });
        if(delay!=null) changeColorAnimation.setStartDelay(delay);
        changeColorAnimation.setDuration(1000);
        changeColorAnimation.start();
    }

    /**
     * The tint fades to transparent after a 700 ms delay while the bar slides right for 1000 ms.
     * Listeners are reset first so only one GONE listener is ever attached. Once the bar is GONE,
     * a later stopSlowConnectionRunner removes children at once instead of fading them.
     */
    private void startHideAnimation(){
        changeColor(Color.TRANSPARENT,this,700);
        currentColor = Color.TRANSPARENT;
        hideAnim.setDuration(1000);
        hideAnim.setInterpolator(new LinearInterpolator());
        hideAnim.removeAllListeners();
        hideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        hideAnim.start();
    }



}
