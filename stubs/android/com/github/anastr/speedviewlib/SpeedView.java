/*
 * Stand-in for the SpeedView library (com.github.anastr.speedviewlib), which no registry serves
 * here. Written from the app's callers: a gauge View inflatable from XML that draws its coloured
 * sections, a needle and the speed value on a Canvas, with the members BleProximityActivity uses
 * (clearSections, addSections, getSpeedometerWidth, speedTo).
 */
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.anastr.speedviewlib.components.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * A speedometer over the range 0..100: a 270-degree arc made of the added sections, a needle at
 * the current speed and the speed as a number under the centre. speedTo moves the needle with an
 * animation.
 */
public class SpeedView extends View {

    /**
     * The range is fixed at 0..100 in this stub, with no way to change it; the library's gauge
     * also defaults to 0..100 but lets callers change it with setMinMaxSpeed.
     */
    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;
    private static final float START_DEGREE = 135f;
    private static final float SWEEP_DEGREE = 270f;
    private static final long MOVE_DURATION_MS = 2000;
    private static final float DEFAULT_SIZE_DP = 250f;

    private final List<Section> sections = new ArrayList<>();
    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float speedometerWidth;
    private float speed = MIN_SPEED;
    private ValueAnimator speedAnimator;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gauge attributes in attrs are not read here, so the band width is always 30dp and
        // the colours are fixed; the library's SpeedView reads XML attributes such as
        // sv_speedometerWidth.
        speedometerWidth = dpToPx(30f);
        sectionPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStrokeWidth(dpToPx(4f));
        indicatorPaint.setColor(Color.parseColor("#2196F3"));
        centerPaint.setColor(Color.DKGRAY);
        speedTextPaint.setColor(Color.BLACK);
        speedTextPaint.setTextAlign(Paint.Align.CENTER);
        speedTextPaint.setTextSize(dpToPx(18f));
    }

    /** Default stroke width of the gauge's bands, in pixels (30dp). */
    public float getSpeedometerWidth() {
        return speedometerWidth;
    }

    public void clearSections() {
        sections.clear();
        invalidate();
    }

    public void addSections(List<Section> newSections) {
        sections.addAll(newSections);
        invalidate();
    }

    /** Moves the needle to newSpeed, kept within 0..100. */
    public void speedTo(float newSpeed) {
        float target = Math.max(MIN_SPEED, Math.min(MAX_SPEED, newSpeed));
        if (speedAnimator != null) {
            speedAnimator.cancel();
        }
        speedAnimator = ValueAnimator.ofFloat(speed, target);
        speedAnimator.setDuration(MOVE_DURATION_MS);
        speedAnimator.addUpdateListener(animation -> {
            speed = (float) animation.getAnimatedValue();
            invalidate();
        });
        speedAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dpToPx(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(contentWidth, contentHeight);
        if (size <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        float bandWidth = speedometerWidth;
        for (Section section : sections) {
            bandWidth = Math.max(bandWidth, section.getWidth());
        }
        float arcRadius = (size - bandWidth) / 2f;
        arcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);

        for (Section section : sections) {
            sectionPaint.setColor(section.getColor());
            sectionPaint.setStrokeWidth(section.getWidth());
            float startAngle = START_DEGREE + SWEEP_DEGREE * section.getStartOffset();
            float sweepAngle = SWEEP_DEGREE * (section.getEndOffset() - section.getStartOffset());
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, sectionPaint);
        }

        double needleAngle = Math.toRadians(START_DEGREE + SWEEP_DEGREE * (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED));
        float needleLength = arcRadius - bandWidth / 2f;
        canvas.drawLine(centerX, centerY,
                centerX + (float) (needleLength * Math.cos(needleAngle)),
                centerY + (float) (needleLength * Math.sin(needleAngle)),
                indicatorPaint);
        canvas.drawCircle(centerX, centerY, dpToPx(8f), centerPaint);

        canvas.drawText(String.valueOf(Math.round(speed)), centerX, centerY + arcRadius / 2f, speedTextPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (speedAnimator != null) {
            speedAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
