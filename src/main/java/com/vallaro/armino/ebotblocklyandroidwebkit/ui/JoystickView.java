package com.vallaro.armino.ebotblocklyandroidwebkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round joystick. The knob follows the finger inside the base circle. Each report gives the
 * angle in degrees counter-clockwise from right (0 to 359), the power as a percentage of the base
 * radius, and the direction: 1 to 8 counter-clockwise from right in 45 degree steps (1 right,
 * 3 up, 5 left, 7 down), or 0 once the knob is released back to the centre. While the knob is
 * held, the last report is repeated every repeatInterval ms.
 */
public class JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

    private OnJoystickMoveListener listener;
    private long repeatInterval = 100;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX, centerY, baseRadius, knobRadius;
    // knob offset from the centre, in pixels
    private float knobX, knobY;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            report();
            postDelayed(this, repeatInterval);
        }
    };

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.DKGRAY);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        knobRadius = Math.min(w, h) / 8f;
        baseRadius = Math.min(w, h) / 2f - knobRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
        canvas.drawCircle(centerX + knobX, centerY + knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX() - centerX;
                knobY = event.getY() - centerY;
                float dist = (float) Math.hypot(knobX, knobY);
                if (dist > baseRadius) {
                    knobX = knobX * baseRadius / dist;
                    knobY = knobY * baseRadius / dist;
                }
                removeCallbacks(repeater);
                report();
                postDelayed(repeater, repeatInterval);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeater);
                knobX = 0;
                knobY = 0;
                report();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(repeater);
        super.onDetachedFromWindow();
    }

    private void report() {
        if (listener == null) return;
        int power = baseRadius > 0 ? (int) (100 * Math.hypot(knobX, knobY) / baseRadius) : 0;
        // screen y grows downwards, so it is negated to count counter-clockwise
        int angle = (int) ((Math.toDegrees(Math.atan2(-knobY, knobX)) + 360) % 360);
        int direction = power == 0 ? 0 : (Math.round(angle / 45f) % 8) + 1;
        listener.onValueChanged(angle, power, direction);
    }
}
