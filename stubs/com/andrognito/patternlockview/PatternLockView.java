// Stand-in for andrognito's PatternLockView library, which no registry serves here: a plain 3x3
// (or n x n) pattern view. A touch that goes down starts a pattern, each dot the finger crosses is
// added (a dot passed over between two others too), lifting the finger completes it; the
// listeners hear each step. It does not animate: the durations are kept but not played.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    private static final int MODE_CORRECT = 0;
    private static final int MODE_WRONG = 2;
    private static final int ASPECT_RATIO_SQUARE = 0;
    private static final int ASPECT_RATIO_WIDTH_BIAS = 1;
    private static final int ASPECT_RATIO_HEIGHT_BIAS = 2;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Dot[][] dots;
    private int dotCount = 3;
    private int dotNormalSize, dotSelectedSize, pathWidth;
    private int normalStateColor = Color.WHITE, correctStateColor = Color.WHITE, wrongStateColor = 0xFFF44336;
    private boolean aspectRatioEnabled, inStealthMode, tactileFeedbackEnabled = true, inputEnabled = true;
    private int aspectRatio = ASPECT_RATIO_SQUARE, viewMode = MODE_CORRECT, dotAnimationDuration = 190;
    private boolean inProgress;
    private float touchX, touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * Here attrs is only handed to View. The library's view reads its XML attributes (dot count,
     * sizes, colors) from attrs. This stub always starts from fixed defaults.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * density);
        dotSelectedSize = (int) (24 * density);
        pathWidth = (int) (3 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        setDotCount(dotCount);
    }

    /** A dot of the grid; its id is row * dotCount + column. */
    public static class Dot {
        private final int row, column, id;

        private Dot(int row, int column, int id) {
            this.row = row;
            this.column = column;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(Row = " + row + ", Col = " + column + ")";
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        viewMode = MODE_CORRECT;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners))
            l.onCleared();
    }

    public int getDotCount() {
        return dotCount;
    }

    public int getDotAnimationDuration() {
        return dotAnimationDuration;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        dots = new Dot[dotCount][dotCount];
        for (int r = 0; r < dotCount; r++)
            for (int c = 0; c < dotCount; c++)
                dots[r][c] = new Dot(r, c, r * dotCount + c);
        pattern.clear();
        requestLayout();
        invalidate();
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    /** 0 square, 1 width bias, 2 height bias. */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    /** 0 correct, 1 auto draw, 2 wrong: a wrong pattern is drawn in the wrong-state color. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setDotAnimationDuration(int dotAnimationDuration) {
        this.dotAnimationDuration = dotAnimationDuration;
    }

    /** The path is not animated here, so this duration is not used. */
    public void setPathEndAnimationDuration(int pathEndAnimationDuration) {
    }

    public void setCorrectStateColor(int correctStateColor) {
        this.correctStateColor = correctStateColor;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!aspectRatioEnabled)
            return;
        int width = getMeasuredWidth(), height = getMeasuredHeight(), min = Math.min(width, height);
        if (aspectRatio == ASPECT_RATIO_SQUARE) {
            width = height = min;
        } else if (aspectRatio == ASPECT_RATIO_WIDTH_BIAS) {
            height = min;
        } else if (aspectRatio == ASPECT_RATIO_HEIGHT_BIAS) {
            width = min;
        }
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The dot whose hit square (0.6 of its cell) holds the point, or null. */
    private Dot dotAt(float x, float y) {
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || column < 0 || row >= dotCount || column >= dotCount)
            return null;
        if (Math.abs(x - centerX(column)) > cellWidth() * 0.3f || Math.abs(y - centerY(row)) > cellHeight() * 0.3f)
            return null;
        return dots[row][column];
    }

    private void addDotAt(float x, float y) {
        Dot dot = dotAt(x, y);
        if (dot == null || pattern.contains(dot))
            return;
        if (!pattern.isEmpty()) {
            // A dot passed over on a straight line between the last dot and this one joins too.
            Dot last = pattern.get(pattern.size() - 1);
            int dRow = dot.row - last.row, dColumn = dot.column - last.column;
            int gcd = gcd(Math.abs(dRow), Math.abs(dColumn));
            for (int i = 1; i < gcd; i++) {
                Dot between = dots[last.row + dRow / gcd * i][last.column + dColumn / gcd * i];
                if (!pattern.contains(between))
                    addDot(between);
            }
        }
        addDot(dot);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private void addDot(Dot dot) {
        pattern.add(dot);
        if (tactileFeedbackEnabled)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener l : new ArrayList<>(listeners))
            l.onProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled())
            return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = MODE_CORRECT;
                inProgress = true;
                for (PatternLockViewListener l : new ArrayList<>(listeners))
                    l.onStarted();
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    for (int i = 0; i < event.getHistorySize(); i++)
                        addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    addDotAt(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    if (!pattern.isEmpty()) {
                        List<Dot> complete = new ArrayList<>(pattern);
                        for (PatternLockViewListener l : new ArrayList<>(listeners))
                            l.onComplete(complete);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int stateColor = viewMode == MODE_WRONG ? wrongStateColor : correctStateColor;
        if (!inStealthMode && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Dot dot = pattern.get(i);
                if (i == 0)
                    path.moveTo(centerX(dot.column), centerY(dot.row));
                else
                    path.lineTo(centerX(dot.column), centerY(dot.row));
            }
            if (inProgress)
                path.lineTo(touchX, touchY);
            pathPaint.setColor(stateColor);
            pathPaint.setStrokeWidth(pathWidth);
            canvas.drawPath(path, pathPaint);
        }
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                boolean selected = !inStealthMode && pattern.contains(dots[r][c]);
                dotPaint.setColor(selected ? stateColor : normalStateColor);
                canvas.drawCircle(centerX(c), centerY(r), (selected ? dotSelectedSize : dotNormalSize) / 2f, dotPaint);
            }
        }
    }
}
