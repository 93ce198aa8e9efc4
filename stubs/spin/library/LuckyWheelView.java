/*
 * Stand-in for the spin wheel library (spin.library), which no registry serves. It draws one
 * sector per item, in its colour, with its text; startLuckyWheelWithTargetIndex(target) turns
 * the wheel its rounds and on until item number target (counting from 1) stands at the top, then
 * tells the listener.
 */
package spin.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import spin.library.model.LuckyItem;

public class LuckyWheelView extends View {
    private static final long TURN_MILLIS = 4000;

    public interface LuckyRoundItemSelectedListener {
        /** The wheel stopped on item number index, counting from 1. */
        void LuckyRoundItemSelected(int index);
    }

    private List<LuckyItem> items = new ArrayList<>();
    private int rounds = 1;
    private LuckyRoundItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<LuckyItem> items) {
        this.items = items;
        invalidate();
    }

    public void setRound(int rounds) {
        this.rounds = rounds;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Turns the wheel its rounds and on until item number target stands under the pointer. */
    public void startLuckyWheelWithTargetIndex(int target) {
        float sweep = 360f / items.size();
        setRotation(getRotation() % 360);
        float stop = 360f * rounds + 360f - ((target - 1) * sweep + sweep / 2);
        animate().rotation(stop).setDuration(TURN_MILLIS).withEndAction(() -> {
            if (listener != null) {
                listener.LuckyRoundItemSelected(target);
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float size = Math.min(getWidth(), getHeight()), radius = size / 2;
        RectF wheel = new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        float sweep = 360f / items.size();
        paint.setTextSize(radius / 6);
        for (int i = 0; i < items.size(); i++) {
            float start = -90 + i * sweep;
            paint.setColor(items.get(i).color);
            canvas.drawArc(wheel, start, sweep, true, paint);
            double middle = Math.toRadians(start + sweep / 2);
            paint.setColor(Color.WHITE);
            canvas.drawText(items.get(i).topText, wheel.centerX() + (float) Math.cos(middle) * radius * 0.7f,
                    wheel.centerY() + (float) Math.sin(middle) * radius * 0.7f, paint);
        }
    }
}
