/*
 * Draws a fixed vertical scale with four labels, 60℃ down to 30℃, on the left and tick marks at
 * the right edge. onMeasure takes whatever size the parent gives and derives the label height and
 * the spacing from it, and onDraw places everything from those values. The enclosing layout calls
 * getTempFontHeight to size and offset this view so that the ticks line up with its seek bars.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * +------------------+
 * |60℃ ----         |
 * |     |            |
 * |    |             |
 * |50℃ -            |
 * |     |            |
 * |    |             |
 * |40℃ -            |
 * |     |            |
 * |    |             |
 * |30℃ -            |
 * +------------------+
 * <p/>
 * |1|2|  1:Temperature  2:Line & descriptor
 * <p/>
 */
public class TemperatureIndicatorView extends View {

    /**
     * All sizes are in dp and are converted to pixels in initialize using the display density.
     */
    private static final float DEFAULT_TEMP_SIZE = 10;
    private static final float DEFAULT_LINE_WIDTH = 2;
    private static final float DEFAULT_SMALL_LINE_WIDTH = 1;
    private static final float DEFAULT_LINE_LENGTH = 10;
    private static final float DEFAULT_SMALL_LINE_LENGTH = 5;
    private static final int DEFAULT_TEMP_COLOR = 0x99866A60;

    private float tempSize;
    private float lineWidth;
    private float smallLineWidth;
    private float lineLength;
    private float smallLineLength;
    private int tempColor;

    private Paint tempPaint;
    private Paint linePaint;
    private Paint smallLinePaint;

    /**
     * This is the height of the label's first glyph only, recomputed on every measure. onDraw uses
     * it for label baselines and takes half of it as the offset to each tick's vertical center.
     */
    private float tempHeight;
    /**
     * This is the empty space between consecutive labels, so the four label heights plus three
     * gaps fill the view exactly.
     */
    private float tempGap;
    /**
     * This is the distance between long ticks; three gaps span the height minus one label height,
     * so each long tick sits at the middle of a label.
     */
    private float lineGap;


    public TemperatureIndicatorView(Context context) {
        this(context, null);
    }

    public TemperatureIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperatureIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        tempColor = DEFAULT_TEMP_COLOR;
        tempSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEMP_SIZE, getContext().getResources().getDisplayMetrics());

        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_WIDTH, getContext().getResources().getDisplayMetrics());
        smallLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SMALL_LINE_WIDTH, getContext().getResources().getDisplayMetrics());

        lineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_LENGTH, getContext().getResources().getDisplayMetrics());
        smallLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SMALL_LINE_LENGTH, getContext().getResources().getDisplayMetrics());

        tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setColor(tempColor);
        tempPaint.setTextSize(tempSize);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(tempColor);

        smallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallLinePaint.setStrokeWidth(smallLineWidth);
        smallLinePaint.setColor(tempColor);
    }

    /**
     * With height 300 and tempHeight 20, the baselines fall at 20, 113.3, 206.7 and 300, and the
     * long ticks at 10, 103.3, 196.7 and 290, the vertical middle of each label.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawText("60℃", 0, tempHeight, tempPaint);
        canvas.drawText("50℃", 0, tempHeight * 2 + tempGap, tempPaint);
        canvas.drawText("40℃", 0, tempHeight * 3 + tempGap * 2, tempPaint);
        // This baseline equals tempHeight * 4 + tempGap * 3, which is the full height, so the last
        // label sits on the bottom edge.
        canvas.drawText("30℃", 0, getMeasuredHeight(), tempPaint);


        // Long ticks run the full lineLength to the right edge. The short tick below starts at the
        // same x but is only smallLineLength long and sits halfway to the next long tick.
        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2, getMeasuredWidth(), tempHeight / 2, linePaint);
        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap / 2, getMeasuredWidth() - lineLength + smallLineLength, tempHeight / 2 + lineGap / 2, smallLinePaint);

        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap, getMeasuredWidth(), tempHeight / 2 + lineGap, linePaint);
        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap * 3 / 2, getMeasuredWidth() - lineLength + smallLineLength, tempHeight / 2 + lineGap * 3 / 2, smallLinePaint);

        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap * 2, getMeasuredWidth(), tempHeight / 2 + lineGap * 2, linePaint);
        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap * 5 / 2, getMeasuredWidth() - lineLength + smallLineLength, tempHeight / 2 + lineGap * 5 / 2, smallLinePaint);

        canvas.drawLine(getMeasuredWidth() - lineLength, tempHeight / 2 + lineGap * 3, getMeasuredWidth(), tempHeight / 2 + lineGap * 3, linePaint);
    }

    /**
     * The mode is ignored, so with wrap_content this view takes the full size the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        tempHeight = getFontHeight(tempPaint, "60℃");
        // For height 300 and tempHeight 20, this gives tempGap = (300 - 80) / 3 ≈ 73.3 and lineGap
        // = (300 - 20) / 3 ≈ 93.3.
        tempGap = (height - tempHeight * 4) / 3;
        lineGap = (height - tempHeight) / 3;
    }

    /**
     * Only the first character's bounds are measured, so for "60℃" the height is that of "6",
     * excluding the degree sign.
     */
    private float getFontHeight(final Paint paint, final String content) {
        Rect rect = new Rect();
        paint.getTextBounds(content, 0, 1, rect);
        return rect.height();
    }

    /**
     * This reads the paint directly rather than tempHeight, so it is valid before this view's own
     * onMeasure has run, such as when the parent lays it out.
     */
    public float getTempFontHeight() {
        return getFontHeight(tempPaint, "60℃");
    }

}
