package nl.belratro.taiclock;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size follows its text and its size: the largest size at which the text
 * fits the view's width and height.
 */
public class FontFitTextView extends TextView {

    private final Paint mTestPaint = new Paint();

    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Narrows the size range by halves until the largest size whose text and line fit is found.
     */
    private void refitText(String text, int width, int height) {
        int targetWidth = width - getPaddingLeft() - getPaddingRight();
        int targetHeight = height - getPaddingTop() - getPaddingBottom();
        if (targetWidth <= 0 || targetHeight <= 0 || text.isEmpty()) return;
        mTestPaint.set(getPaint());
        float lo = 1, hi = targetHeight;
        while (hi - lo > 0.5f) {
            float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);
            if (mTestPaint.measureText(text) >= targetWidth || mTestPaint.getFontSpacing() > targetHeight) {
                hi = size;
            } else {
                lo = size;
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refitText(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText(getText().toString(), w, h);
        }
    }
}
