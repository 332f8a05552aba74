/*
 * An ImageView that paints one string centred across its width on top of its normal image, with
 * the text size derived from the view's width on every draw. The text starts as "1" and is
 * replaced through setDigit. setAlpha fades the image and the text together.
 */
package cfca.mobile.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * 在中间绘制文字的ImageView
 */
final class DigitView extends ImageView {

    private String text;
    private Paint paint;

    public DigitView(Context context) {
        super(context);
        this.text = "1";
        this.paint = new Paint();
        this.paint.setColor(Color.BLACK);
        this.paint.setAntiAlias(true);
        this.paint.setFakeBoldText(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        // The text size is two thirds of the width and is also used as the baseline y. For a
        // 90px-wide view the size is 60, so the glyphs fill the upper 60px.
        final int textSize = getWidth() * 2 / 3;
        this.paint.setTextSize(textSize);
        int width = getWidth() / 2;
        canvas.drawText(this.text, width, textSize, this.paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.paint.setAlpha(alpha);
    }

    public final void setDigit(String word) {
        // No invalidate is called here, so the new text shows on the next redraw.
        this.text = word;
    }
}
