package cn.jalnevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress Bar with Circle
 */
public class CircleProgressBar extends View {

    private static final String STR_ATTR_WEIGHT = "weight";
    private static final String STR_ATTR_LINE_CAP = "line_cap";
    private static final String STR_ATTR_COLOR = "color";
    private static final String STR_ATTR_BASE_COLOR = "base_color";

    /** Max of Progress */
    private int _max;
    /** Current Progress */
    private int _progress;
    /** Circle Bar Weight */
    private int _weight;
    /** Setting of line cap */
    private Paint.Cap _line_cap;
    /** Circle Bar Color */
    private int _color;
    /** Circle Bar Base Color */
    private int _base_color;

    /**
     * Setting Progress
     *
     * @param val
     */
    public void setProgress(int val) {
        // Only the upper bound is clamped, and it uses the current max, so call setMax first.
        // Negative values are stored unchanged, and lowering max later does not re-clamp progress.
        _progress = val > getMax() ? getMax() : val;
    }

    /**
     * Get current of Progress
     *
     * @return current of Progress
     */
    public int getProgress() {
        return _progress;
    }

    /**
     * Setting max Progress
     *
     * @param val
     */
    public void setMax(int val) {
        // Max is kept at 1 or more, so the division by getMax() in onDraw never divides by zero.
        _max = val <= 0 ? 1 : val;
    }

    /**
     * Get Max of Progress
     *
     * @return Max of Progress
     */
    public int getMax() {
        return _max;
    }

    /**
     * Setting weight of Circle Bar
     *
     * @param val
     */
    public void setWeight(int val) {
        // Stroke weight is kept at 1 pixel or more.
        _weight = val < 1 ? 1 : val;
    }

    /**
     * get weight of Circle Bar
     *
     * @return weight of Circle Bar
     */
    public int getWeight() {
        return _weight;
    }

    /**
     * Setting shape of Circle Bar Cap
     *
     * @param val
     */
    public void setLineCap(int val) {
        // Any value below 1 selects SQUARE; every other value selects ROUND.
        if (val < 1) {
            _line_cap = Paint.Cap.SQUARE;
        } else {
            _line_cap = Paint.Cap.ROUND;
        }
    }

    /**
     * Get shape of LineCap
     *
     * @return shape of LineCap
     */
    public Paint.Cap getLineCap() {
        return _line_cap;
    }

    /**
     * Setting Circle Bar Color
     *
     * @param val
     */
    public void setColor(int val) {
        _color = val;
    }

    /**
     * Get Color
     *
     * @return Circle Bar Color
     */
    public int getColor() {
        return _color;
    }

    /**
     * Setting Base Circle Bar Color
     *
     * @param val
     */
    public void setBaseColor(int val) {
        _base_color = val;
    }

    /**
     * Get Base Circle Bar Color
     *
     * @return Base Circle Bar Color
     */
    public int getBaseColor() {
        return _base_color;
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        String temp = "";

        // Defaults are set first so that any attribute missing from XML keeps them. setProgress(0)
        // runs while _max is still 0, which is harmless because 0 > 0 is false.
        setProgress(0);
        setMax(100);
        setWeight(1);
        setLineCap(0);
        setColor(Color.WHITE);
        setBaseColor(Color.GRAY);

        // attrs must be non-null. Attributes are read without a namespace. Integer.valueOf throws
        // on non-numeric text, and Color.parseColor throws on an unknown color.
        if ((temp = attrs.getAttributeValue(null, STR_ATTR_WEIGHT)) != null) {
            setWeight(Integer.valueOf(temp));
        }
        if ((temp = attrs.getAttributeValue(null, STR_ATTR_LINE_CAP)) != null) {
            setLineCap(Integer.valueOf(temp));
        }
        if ((temp = attrs.getAttributeValue(null, STR_ATTR_COLOR)) != null) {
            setColor(Color.parseColor(temp));
        }
        if ((temp = attrs.getAttributeValue(null, STR_ATTR_BASE_COLOR)) != null) {
            setBaseColor(Color.parseColor(temp));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Setting bounds
        int _spec_width = MeasureSpec.getSize(widthMeasureSpec);
        int _spec_height = MeasureSpec.getSize(heightMeasureSpec);
        // Always square and sized by the smaller spec size, whatever the spec mode; a 300x200 spec
        // gives 200x200.
        int _spec_size = Math.min(_spec_width, _spec_height);
        setMeasuredDimension(_spec_size, _spec_size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(getLineCap());

        // Insets by half the stroke so the stroke stays inside the view; integer division gives
        // weight 7 an inset of 3. The full base circle is drawn first, then the progress arc over
        // it. Both start at 270 degrees (top), and the sweep is 360 * progress / max, so 25 of 100
        // sweeps 90 degrees.
        RectF rect = new RectF(
                0 + getWeight() / 2,
                0 + getWeight() / 2,
                getWidth() - getWeight() / 2,
                getHeight() - getWeight() / 2);

        // Setting Circle Base Color
        paint.setColor(getBaseColor());
        // Setting Circle Base Weight
        paint.setStrokeWidth(getWeight());
        // Drawing Circle Base
        canvas.drawArc(rect, 270, 360, false, paint);

        // Setting Circle Color
        paint.setColor(getColor());
        // Setting Circle Weight
        paint.setStrokeWidth(getWeight());
        // Drawing Circle
        canvas.drawArc(rect, 270, (float) (360f * getProgress() / getMax()), false, paint);
    }
}
