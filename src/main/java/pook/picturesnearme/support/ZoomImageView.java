/*
 * Lets a user pan an image with one finger and zoom it with a two-finger pinch. Touches arrive in
 * onTouchEvent directly or, for a wrapped ImageView, through onTouch, and act on the view held in
 * im. One-finger moves scroll im by the finger's displacement. Pinch moves compare pointer
 * distance with the previous move and, past time and distance thresholds, run a short centred
 * ScaleAnimation from the current xScale and yScale.
 */
package pook.picturesnearme.support;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Scroller;

public class ZoomImageView extends ImageView implements View.OnTouchListener {

    Scroller                mScroller;
    public static final int GROW         = 0;

    public static final int SHRINK       = 1;

    public static final int DURATION     = 100;

    public static final int TOUCH_INTERVAL= 100;

    public static final float ZOOM        = 0.25F;

    public static final float MIN_SCALE   = 0.5F;

    public static final float MAX_SCALE   = 2.75F;

    /**
     * Zoom factor the last animation left on screen; each new animation starts from it, so it must
     * track what is shown.
     */
    float                    xScale        = 1;

    float                    yScale        = 1;

    /**
     * xPre/yPre hold the first pointer's last position, xCur/yCur its current one, xSec/ySec the
     * second pointer, and distPre the pinch distance at the previous move.
     */
    float                   xPre, yPre, xCur, yCur, xSec, ySec, distPre, distCur, distDelta;

    int                      mTouchSlop;


    Paint                   mPaint;

    /**
     * Time of the last applied zoom step or second finger landing; zoom steps within
     * TOUCH_INTERVAL ms of it are skipped.
     */
    long                    mLastGestureTime;

    /**
     * View that is scrolled and animated: this view, or the ImageView passed to the wrapping
     * constructor, set after _init points it at this.
     */
    ImageView              im           = null;

    public ZoomImageView( Context context ) {
        super( context );
        _init();
    }

    public ZoomImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        _init();
    }

    public ZoomImageView( ImageView im) {
        super(im.getContext());
        _init();
        this.im = im;
        this.im.setOnTouchListener(this);
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                xPre = event.getX(0);
                yPre = event.getY(0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                xCur = xPre = event.getX(0);
                yCur = yPre = event.getY(0);

                // Starting the interval here keeps the first move after the second finger lands
                // from zooming at once.
                mLastGestureTime = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Pan tracking restarts from the finger that stays down.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                xPre = event.getX(kept);
                yPre = event.getY(kept);
                break;

            case MotionEvent.ACTION_MOVE:
                xCur = event.getX(0);
                yCur = event.getY(0);
                if (pointerCount > 1) {
                    // Pinch: scale by the change in distance between the two pointers
                    xSec = event.getX(1);
                    ySec = event.getY(1);
                    // Euclidean distance, e.g. fingers at (0,0) and (30,40) are 50 px apart.
                    distCur = (float) Math.sqrt(Math.pow(xSec - xCur, 2) + Math.pow(ySec - yCur, 2));

                    distDelta = distCur - distPre;
                    // Fast pinches zoom twice as far per step
                    int times = Math.abs(distDelta) > 100 ? 2 : 1;
                    // E.g. a gap widened by 120 px gives 2 × 0.25 = 0.5.
                    float zoomNum = ZOOM * times;
                    long timeNow = SystemClock.uptimeMillis();
                    // Steps too soon after the last one or within the system touch slop are
                    // ignored, though distPre still updates below.
                    if ((timeNow - mLastGestureTime) <= TOUCH_INTERVAL
                            || Math.abs(distDelta) <= mTouchSlop) {
                    }else{

                    mLastGestureTime = 0;

                    ScaleAnimation sa = null;
                    int action2 = distDelta > 0 ? GROW : (distCur == distPre ? -1 : SHRINK);
                    switch (action2) {
                        case GROW:
                            // The limit is checked before stepping, so 2.5 grows to 3.0 with a
                            // fast pinch.
                            if (xScale < MAX_SCALE) {
                                sa = new ScaleAnimation(xScale, xScale + zoomNum, yScale, yScale
                                        + zoomNum, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                xScale += zoomNum;
                                yScale += zoomNum;

                            }
                            break;
                        case SHRINK:
                            if (xScale > MIN_SCALE) {
                                sa = new ScaleAnimation(xScale, xScale - zoomNum, yScale, yScale
                                        - zoomNum, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                xScale -= zoomNum;
                                yScale -= zoomNum;

                            }
                            break;
                    }
                    if (sa != null) {
                        sa.setDuration(DURATION);
                        // Keeps the final scale once the animation ends, as the view's own size is
                        // not changed.
                        sa.setFillAfter(true);
                        sa.setInterpolator(getContext(),_interpolator);
                        im.startAnimation(sa);
                    }
                    mLastGestureTime = timeNow;
                    }

                    distPre = distCur;
                } else {
                    int xDis=0,yDis = 0;
                    // Previous minus current makes content follow the finger: dragging right 10 px
                    // scrolls by -10.
                    xDis=(int) (xPre - xCur);
                    yDis=(int) (yPre - yCur);
                    im.scrollBy(xDis, yDis);
                    xPre = xCur;
                    yPre = yCur;
                }
                break;
        }

        return true;
    }

    private void _init() {
        im=this;
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mScroller = new Scroller(getContext());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Feeds a wrapped ImageView's touches into the same handling.
        return onTouchEvent(event);
    }

    private static  int _interpolator = android.R.anim.accelerate_interpolator;
}
