/*
 * Replaces TextView's own text drawing once a layout exists. Line breaks are taken from that
 * layout, and each line is drawn either as one string or one character at a time with an equal
 * extra gap, so that it ends at the right padding. Without a layout the normal TextView drawing
 * runs instead.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose lines fill the whole width: the spare room of each line is spread between its
 * characters. The last line of a paragraph keeps its natural spacing.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context) {
        this(context, null);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The colour and drawable state are set here because super.onDraw, which would otherwise
        // apply them, is skipped on this path.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = getText();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
            // Baselines are relative to the layout, so the top padding is added.
            float y = getPaddingTop() + layout.getLineBaseline(i);
            // A line ending in a newline closes a paragraph; the newline is stripped so that no
            // glyph is drawn for it.
            if (i == layout.getLineCount() - 1 || line.endsWith("\n")) {
                canvas.drawText(line.replace("\n", ""), getPaddingLeft(), y, paint);
            } else {
                drawJustifiedLine(canvas, line, y, width, paint);
            }
        }
    }

    private void drawJustifiedLine(Canvas canvas, String line, float y, int width, TextPaint paint) {
        // The spare width is split among the gaps between characters: a 5-character line measuring
        // 280 in 300 px gets 20 / 4 = 5 px after each character, and a one-character line gets no
        // gap.
        float gap = line.length() > 1 ? (width - paint.measureText(line)) / (line.length() - 1) : 0;
        float x = getPaddingLeft();
        for (int i = 0; i < line.length(); i++) {
            String c = String.valueOf(line.charAt(i));
            canvas.drawText(c, x, y, paint);
            // The next character starts after this one's own measured width plus the shared gap.
            x += paint.measureText(c) + gap;
        }
    }
}
