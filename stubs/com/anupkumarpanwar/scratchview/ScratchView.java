/*
 * Stand-in for the ScratchView library (com.anupkumarpanwar:scratch-view), which no registry
 * serves. It draws a solid cover over what lies beneath; a finger dragged over it scratches the
 * cover away. The scratched share is counted over a grid of cells along the touch path.
 */
package com.anupkumarpanwar.scratchview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The cover is always a flat grey 20 by 20 grid, and no XML attribute of this view is read beyond
 * what View takes, so an overlay set in the layout has no effect.
 */
public class ScratchView extends View {
    private static final int GRID = 20;
    private static final float REVEAL_SHARE = 0.7f;

    public interface IRevealListener {
        /** The cover is scratched away. */
        void onRevealed(ScratchView scratchView);

        /** The share of the cover scratched so far, from 0 to 1. */
        void onRevealPercentChangedListener(ScratchView scratchView, float visiblePercent);
    }

    private final boolean[][] scratched = new boolean[GRID][GRID];
    private final Paint cover = new Paint();
    private IRevealListener listener;
    private int scratchedCells;
    private boolean revealed;
    private float lastX, lastY;

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cover.setColor(Color.parseColor("#9E9E9E"));
    }

    public void setRevealListener(IRevealListener listener) {
        this.listener = listener;
    }

    /** Covers the card again. */
    public void mask() {
        for (boolean[] row : scratched) {
            java.util.Arrays.fill(row, false);
        }
        scratchedCells = 0;
        revealed = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) GRID, cellHeight = getHeight() / (float) GRID;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                if (!revealed && !scratched[i][j]) {
                    canvas.drawRect(i * cellWidth, j * cellHeight, (i + 1) * cellWidth, (j + 1) * cellHeight, cover);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (revealed || getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scratchAlong(lastX, lastY, x, y);
            lastX = x;
            lastY = y;
        }
        return true;
    }

    private void scratchAlong(float fromX, float fromY, float toX, float toY) {
        float brush = Math.min(getWidth(), getHeight()) / 8f;
        int steps = (int) Math.ceil(Math.hypot(toX - fromX, toY - fromY) / (brush / 2)) + 1;
        int before = scratchedCells;
        for (int s = 0; s <= steps; s++) {
            float px = fromX + (toX - fromX) * s / steps, py = fromY + (toY - fromY) * s / steps;
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    float cx = (i + 0.5f) * getWidth() / GRID, cy = (j + 0.5f) * getHeight() / GRID;
                    if (!scratched[i][j] && Math.hypot(cx - px, cy - py) <= brush) {
                        scratched[i][j] = true;
                        scratchedCells++;
                    }
                }
            }
        }
        if (scratchedCells == before) {
            return;
        }
        invalidate();
        float share = scratchedCells / (float) (GRID * GRID);
        if (listener != null) {
            listener.onRevealPercentChangedListener(this, share);
        }
        // The reveal fires once, at 280 of the 400 cells; after that, touches are ignored until
        // mask().
        if (share >= REVEAL_SHARE) {
            revealed = true;
            if (listener != null) {
                listener.onRevealed(this);
            }
        }
    }
}
