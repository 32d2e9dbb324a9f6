package com.tjeannin.alarm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;

/**
 * View that displays a gray circular seekbar pointing to
 * a specific value.
 *
 * When the ring is touched, the seekbar is highlighted and moves to
 * the value matching the angle of the touch.
 */
public class CircularSeekBar extends View implements View.OnTouchListener {

    private static final String TAG = "CircularSeekBar";

    private int numberOfPositions;
    /**
     * Index in [0, numberOfPositions - 1] of the pointed position; it also indexes the positions
     * arrays in onDraw.
     */
    private int state;

    private int center_x, center_y;
    private int radius;
    private float[] positions_x, positions_y;

    private int padding;
    private int touchTolerance;
    private int touchCircleSmallRadius;
    private int touchCircleMiddleRadius;
    private int touchCircleBigRadius;

    private Paint pointerBackPaint, pointerFrontPaint;
    private Paint backRingPaint, frontRingPaint;
    private RectF arcRectContainer;

    private boolean initialized = false;
    private boolean moving;

    private OnPickListener onPickListener;

    public CircularSeekBar(Context context, AttributeSet attributes) {
        super(context, attributes);

        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.CircularSeekBar);
        numberOfPositions = typedArray.getInt(R.styleable.CircularSeekBar_positionCount, 12);
        padding = typedArray.getDimensionPixelOffset(R.styleable.CircularSeekBar_ringPadding, 20);
        typedArray.recycle();
        // The touch band is 1.5 times the padding on each side of the ring, e.g. 30 px with the
        // default padding.
        touchTolerance = (int) (padding * 1.5);

        // Set up view dimensions
        touchCircleSmallRadius =
                getResources().getDimensionPixelSize(R.dimen.custom_time_picker_touch_circle_small_radius);
        touchCircleMiddleRadius =
                getResources().getDimensionPixelSize(R.dimen.custom_time_picker_touch_circle_middle_radius);
        touchCircleBigRadius =
                getResources().getDimensionPixelSize(R.dimen.custom_time_picker_touch_circle_big_radius);

        // Set up ring paint
        backRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backRingPaint.setColor(context.getResources().getColor(R.color.grey_middle));
        backRingPaint.setStrokeWidth(
                getResources().getDimensionPixelSize(R.dimen.custom_time_picker_thickness_back)
        );
        backRingPaint.setStyle(Paint.Style.STROKE);

        frontRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontRingPaint.setStrokeWidth(
                getResources().getDimensionPixelSize(R.dimen.custom_time_picker_thickness_front)
        );
        frontRingPaint.setColor(getResources().getColor(R.color.accent));
        frontRingPaint.setStyle(Paint.Style.STROKE);

        // Set up pointer paint
        pointerBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerBackPaint.setColor(getResources().getColor(R.color.transparent_grey));
        pointerBackPaint.setStyle(Paint.Style.FILL);

        pointerFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerFrontPaint.setColor(getResources().getColor(R.color.accent));
        pointerFrontPaint.setStyle(Paint.Style.FILL);

        arcRectContainer = new RectF();

        setOnTouchListener(this);
    }

    /**
     * Needs the final view size, so onDraw calls it on first draw rather than the constructor;
     * later size changes are not picked up.
     */
    void initialize() {
        center_x = getWidth() / 2;
        center_y = getHeight() / 2;
        // The vertical padding keeps the ring and pointer inside the view; onMeasure makes it
        // square, so both terms are normally equal apart from padding.
        radius = Math.min(center_x, center_y - padding);

        positions_x = new float[numberOfPositions];
        positions_y = new float[numberOfPositions];

        for (int i = 0; i < numberOfPositions; i++) {
            // Position 0 is at the top, and angles grow clockwise because x uses sin and y uses
            // -cos; with 12 positions each step is 30 degrees.
            double alpha = Math.toRadians((i == numberOfPositions ? 0 : i) * 360 / numberOfPositions);
            positions_x[i] = (float) (center_x + radius * Math.sin(alpha));
            positions_y[i] = (float) (center_y - radius * Math.cos(alpha));
        }

        initialized = true;
    }

    /**
     * Sets the pointed active item.
     *
     * @param state The state to display. Values outside [0, numberOfPositions - 1]
     * are reset to 0.
     */
    public void setState(int state) {
        if (state < 0 || state >= numberOfPositions) {
            LogFacade.e(TAG, "The number of active items [" + state
                    + "] is negative or superior to the max item number.");
            this.state = 0;
        }
        else {
            this.state = state;
        }

        invalidate();
    }

    /**
     * @return The pointed active item, 0 being returned instead of numberOfPositions.
     */
    public int getState() {
        if (state == numberOfPositions) {
            return 0;
        }
        return state;
    }

    /**
     * Sets a new on pick listener.
     */
    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

    /**
     * Handles the whole motion event.
     */
    private void handleEvent(MotionEvent event) {
        if (moving) {
            int oldState = state;
            // Maps the touch angle to the nearest lower position: 95 degrees with 12 positions
            // gives 95 * 12 / 360 = 3; the modulo keeps 360 inside range.
            state = (getAngleFromVertical(event) * numberOfPositions / 360) % numberOfPositions;

            // Redraw and the listener fire only when the position actually changes, not on every
            // move event.
            if (state != oldState) {
                invalidate();

                if (onPickListener != null) {
                    onPickListener.onPickChange();
                }
            }
        }
    }

    /**
     * Listens to touch events and decides if the whole action should be handled based on the motion event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean touched = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int distanceFromCenter = getDistanceFromCenter(event);

                // If the distance between the center and the touch is small enough,
                // respond to the touch
                if (Math.abs(Math.min(getHeight(), getWidth()) / 2 - padding - distanceFromCenter) < touchTolerance) {
                    moving = true;
                    // Shows the pointer's highlight even when the touch keeps the position.
                    invalidate();
                }
                else {
                    moving = false;
                }

                handleEvent(event);
                // Returning false for a touch away from the ring leaves the gesture to other
                // handlers; later move and up events arrive only if this returned true.
                touched = moving;
                break;

            case MotionEvent.ACTION_UP:
                moving = false;
                invalidate();
                touched = true;
                break;

            case MotionEvent.ACTION_MOVE:
                handleEvent(event);
                touched = true;
                break;
        }
        return touched;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square view so the ring is a circle sized by the smaller dimension.
        int min = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized) {
            initialize();
        }

        canvas.drawCircle(center_x, center_y, radius, backRingPaint);
        arcRectContainer.set(center_x - radius, center_y - radius, center_x + radius, center_y + radius);

        if (moving) {
            // Draw pointer's back only if necessary
            canvas.drawCircle(
                    positions_x[state],
                    positions_y[state],
                    touchCircleBigRadius,
                    pointerBackPaint
            );
        }

        // The front arc sweeps from the top to the current position, e.g. state 3 of 12 gives 90
        // degrees.
        int angle = (360 * (state == numberOfPositions ? 0 : state)) / numberOfPositions;
        // Starting from -90 because we want to start from the top of the screen, and not from its right side
        canvas.drawArc(arcRectContainer, -90, angle, false, frontRingPaint);

        int pointerRadius = moving ? touchCircleMiddleRadius : touchCircleSmallRadius;
        canvas.drawCircle(
                positions_x[state],
                positions_y[state],
                pointerRadius,
                pointerFrontPaint
        );
    }

    /**
     * Returns the distance from the center of the view of the motion event.
     */
    private int getDistanceFromCenter(MotionEvent motionEvent) {
        return (int) Math.sqrt((center_y - motionEvent.getY()) * (center_y - motionEvent.getY())
                + (center_x - motionEvent.getX()) * (center_x - motionEvent.getX()));
    }

    /**
     * Returns the angle from the vertical axis [0°, 360°[.
     *
     * Warning : the returned angle may be not exactly the same as the one computed before, the
     * precision being quite low (because of rounding...).
     */
    private int getAngleFromVertical(MotionEvent motionEvent) {
        // Arguments are swapped and y is inverted so 0 is straight up and angles grow clockwise,
        // matching the positions layout.
        double angle = Math.atan2((motionEvent.getX() - center_x), (center_y - motionEvent.getY()));

        // Negative atan2 results (left half) are shifted by a full turn to give [0, 360).
        if (angle > 0) {
            return (int) Math.toDegrees(angle);
        }
        else {
            return (int) Math.toDegrees((Math.PI * 2) + angle);
        }
    }

    /**
     * Interface used to listen to any change triggered on the circular seek bar.
     */
    public interface OnPickListener {

        /**
         * Called when the picked value changed.
         */
        void onPickChange();
    }
}
