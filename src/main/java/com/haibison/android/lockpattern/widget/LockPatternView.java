package com.haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with a finger. The cells the finger passes are
 * taken in order, each only once.
 */
public class LockPatternView extends View
{
  /** The number of rows, and of columns. */
  private static final int MATRIX_WIDTH = 3;

  private static final int COLOR_NORMAL = 0xFF9E9E9E;
  private static final int COLOR_CORRECT = 0xFF33B5E5;
  private static final int COLOR_WRONG = 0xFFFF4444;

  /** How long the animation shows each cell, in milliseconds. */
  private static final long ANIMATION_TIME_PER_CELL = 700;

  /** Radius of the area of a cell that catches the finger, relative to the cell size. */
  private static final float HIT_RADIUS = 0.35f;
  private static final float RING_RADIUS = 0.3f;
  private static final float DOT_RADIUS = 0.08f;

  /** A cell of the grid. There is one object for each cell. */
  public static final class Cell implements Parcelable
  {
    private static final Cell[][] CELLS = new Cell[MATRIX_WIDTH][MATRIX_WIDTH];

    static
    {
      for (int row = 0; row < MATRIX_WIDTH; row++)
        for (int column = 0; column < MATRIX_WIDTH; column++)
          CELLS[row][column] = new Cell(row, column);
    }

    final int row;
    final int column;

    private Cell(int row, int column)
    {
      this.row = row;
      this.column = column;
    }// constructor

    /**
     * Gets the id of the cell: row * 3 + column, 0 for the top left cell to 8 for the bottom
     * right one.
     *
     * @return the id.
     */
    public int getId()
    {
      return row * MATRIX_WIDTH + column;
    }// getId

    /**
     * Gets the cell with the specified id.
     *
     * @param id the id, see {@link #getId()}.
     * @return the cell.
     */
    public static Cell of(int id)
    {
      return CELLS[id / MATRIX_WIDTH][id % MATRIX_WIDTH];
    }// of

    @Override
    public int describeContents()
    {
      return 0;
    }// describeContents

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeInt(getId());
    }// writeToParcel

    public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>()
    {
      @Override
      public Cell createFromParcel(Parcel source)
      {
        return of(source.readInt());
      }// createFromParcel

      @Override
      public Cell[] newArray(int size)
      {
        return new Cell[size];
      }// newArray
    };
  }// Cell

  /** How the pattern is shown. */
  public enum DisplayMode
  {
    /** The pattern is being drawn, or is right. */
    Correct,
    /** The pattern is drawn again and again, as a demonstration. */
    Animate,
    /** The pattern is wrong. */
    Wrong
  }// DisplayMode

  /** Receives the events of drawing a pattern. */
  public interface OnPatternListener
  {
    /** The first cell of a new pattern was reached. */
    void onPatternStart();

    /** The pattern being drawn was cancelled. */
    void onPatternCleared();

    /**
     * A cell was added to the pattern being drawn.
     *
     * @param pattern the pattern so far.
     */
    void onPatternCellAdded(List<Cell> pattern);

    /**
     * The finger was lifted, the pattern is complete.
     *
     * @param pattern the pattern.
     */
    void onPatternDetected(List<Cell> pattern);
  }// OnPatternListener

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
  private final boolean[][] mPatternCells = new boolean[MATRIX_WIDTH][MATRIX_WIDTH];
  private final boolean[][] mShownCells = new boolean[MATRIX_WIDTH][MATRIX_WIDTH];
  private DisplayMode mDisplayMode = DisplayMode.Correct;
  private OnPatternListener mOnPatternListener;
  private boolean mPatternInProgress = false;
  private float mTouchX;
  private float mTouchY;
  private long mAnimationStart;
  private float mCellSize;
  private float mGridLeft;
  private float mGridTop;

  /**
   * Creates the view from a layout.
   *
   * @param context the context.
   * @param attrs the attributes.
   */
  public LockPatternView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
  }// constructor

  /**
   * Sets the listener of the drawing events.
   *
   * @param listener the listener.
   */
  public void setOnPatternListener(OnPatternListener listener)
  {
    mOnPatternListener = listener;
  }// setOnPatternListener

  /**
   * Shows a pattern.
   *
   * @param displayMode how to show it.
   * @param pattern the pattern.
   */
  public void setPattern(DisplayMode displayMode, List<Cell> pattern)
  {
    resetPattern();
    for (Cell cell : pattern)
      addCell(cell);
    setDisplayMode(displayMode);
  }// setPattern

  /**
   * Sets how the pattern is shown.
   *
   * @param displayMode the display mode.
   */
  public void setDisplayMode(DisplayMode displayMode)
  {
    mDisplayMode = displayMode;
    if (displayMode == DisplayMode.Animate)
      mAnimationStart = SystemClock.elapsedRealtime();
    invalidate();
  }// setDisplayMode

  /**
   * Gets how the pattern is shown.
   *
   * @return the display mode.
   */
  public DisplayMode getDisplayMode()
  {
    return mDisplayMode;
  }// getDisplayMode

  /** Removes the pattern from the grid. */
  public void clearPattern()
  {
    resetPattern();
  }// clearPattern

  private void resetPattern()
  {
    mPattern.clear();
    for (int row = 0; row < MATRIX_WIDTH; row++)
      for (int column = 0; column < MATRIX_WIDTH; column++)
        mPatternCells[row][column] = false;
    mDisplayMode = DisplayMode.Correct;
    invalidate();
  }// resetPattern

  private void addCell(Cell cell)
  {
    mPatternCells[cell.row][cell.column] = true;
    mPattern.add(cell);
  }// addCell

  private float centerX(int column)
  {
    return mGridLeft + mCellSize * (column + 0.5f);
  }// centerX

  private float centerY(int row)
  {
    return mGridTop + mCellSize * (row + 0.5f);
  }// centerY

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    final int width = w - getPaddingLeft() - getPaddingRight();
    final int height = h - getPaddingTop() - getPaddingBottom();
    // the grid is the biggest square in the middle of the view
    mCellSize = Math.min(width, height) / (float) MATRIX_WIDTH;
    mGridLeft = getPaddingLeft() + (width - mCellSize * MATRIX_WIDTH) / 2;
    mGridTop = getPaddingTop() + (height - mCellSize * MATRIX_WIDTH) / 2;
  }// onSizeChanged

  /**
   * Finds the cell whose inner area holds a point.
   *
   * @return the cell, or {@code null} if there is none.
   */
  private Cell cellAt(float x, float y)
  {
    if (mCellSize <= 0)
      return null;

    final int row = (int) Math.floor((y - mGridTop) / mCellSize);
    final int column = (int) Math.floor((x - mGridLeft) / mCellSize);
    if (row < 0 || row >= MATRIX_WIDTH || column < 0 || column >= MATRIX_WIDTH)
      return null;

    // only the middle of a cell counts, so that a diagonal move does not catch its neighbours
    final float dx = x - centerX(column);
    final float dy = y - centerY(row);
    final float radius = mCellSize * HIT_RADIUS;
    if (dx * dx + dy * dy > radius * radius)
      return null;
    return Cell.of(row * MATRIX_WIDTH + column);
  }// cellAt

  /** Adds the cell at a point of the finger's way to the pattern, if it is a new one. */
  private void detectCellAt(float x, float y)
  {
    final Cell cell = cellAt(x, y);
    if (cell == null)
      return;

    if (!mPatternInProgress)
    {
      resetPattern();
      mPatternInProgress = true;
      if (mOnPatternListener != null)
        mOnPatternListener.onPatternStart();
    }

    if (mPatternCells[cell.row][cell.column])
      return;

    if (!mPattern.isEmpty())
    {
      // a cell halfway on the straight way from the last cell is passed too
      final Cell last = mPattern.get(mPattern.size() - 1);
      final int rowDistance = cell.row - last.row;
      final int columnDistance = cell.column - last.column;
      if (rowDistance % 2 == 0 && columnDistance % 2 == 0)
      {
        final Cell middle = Cell.of((last.row + rowDistance / 2) * MATRIX_WIDTH + last.column + columnDistance / 2);
        if (!mPatternCells[middle.row][middle.column])
        {
          addCell(middle);
          if (mOnPatternListener != null)
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
      }
    }

    addCell(cell);
    if (mOnPatternListener != null)
      mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
  }// detectCellAt

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        mPatternInProgress = false;
        detectCellAt(event.getX(), event.getY());
        break;

      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getHistorySize(); i++)
          detectCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
        detectCellAt(event.getX(), event.getY());
        break;

      case MotionEvent.ACTION_UP:
        if (mPatternInProgress)
        {
          mPatternInProgress = false;
          if (mOnPatternListener != null)
            mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
        }
        break;

      case MotionEvent.ACTION_CANCEL:
        if (mPatternInProgress)
        {
          mPatternInProgress = false;
          resetPattern();
          if (mOnPatternListener != null)
            mOnPatternListener.onPatternCleared();
        }
        break;

      default:
        return false;
    }

    mTouchX = event.getX();
    mTouchY = event.getY();
    invalidate();
    return true;
  }// onTouchEvent

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // the animation shows one more cell every ANIMATION_TIME_PER_CELL, then all of them for as
    // long, then starts again
    int shownCount = mPattern.size();
    float nextFraction = 0;
    if (mDisplayMode == DisplayMode.Animate)
    {
      final long elapsed = (SystemClock.elapsedRealtime() - mAnimationStart)
                           % ((mPattern.size() + 1) * ANIMATION_TIME_PER_CELL);
      shownCount = Math.min(mPattern.size(), (int) (elapsed / ANIMATION_TIME_PER_CELL) + 1);
      nextFraction = (elapsed % ANIMATION_TIME_PER_CELL) / (float) ANIMATION_TIME_PER_CELL;
    }

    for (int row = 0; row < MATRIX_WIDTH; row++)
      for (int column = 0; column < MATRIX_WIDTH; column++)
        mShownCells[row][column] = false;
    for (int i = 0; i < shownCount; i++)
      mShownCells[mPattern.get(i).row][mPattern.get(i).column] = true;

    final int patternColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

    // the lines between the cells of the pattern
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mCellSize * DOT_RADIUS);
    mPaint.setColor(patternColor);
    for (int i = 1; i < shownCount; i++)
    {
      final Cell from = mPattern.get(i - 1);
      final Cell to = mPattern.get(i);
      canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mPaint);
    }
    if (shownCount > 0)
    {
      final Cell last = mPattern.get(shownCount - 1);
      if (mPatternInProgress)
        canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mPaint);
      else
        if (mDisplayMode == DisplayMode.Animate && shownCount < mPattern.size())
        {
          final Cell next = mPattern.get(shownCount);
          canvas.drawLine(centerX(last.column), centerY(last.row),
                          centerX(last.column) + (centerX(next.column) - centerX(last.column)) * nextFraction,
                          centerY(last.row) + (centerY(next.row) - centerY(last.row)) * nextFraction, mPaint);
        }
    }

    // a ring and a dot for each cell
    for (int row = 0; row < MATRIX_WIDTH; row++)
      for (int column = 0; column < MATRIX_WIDTH; column++)
      {
        mPaint.setColor(mShownCells[row][column] ? patternColor : COLOR_NORMAL);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCellSize * DOT_RADIUS / 4);
        canvas.drawCircle(centerX(column), centerY(row), mCellSize * RING_RADIUS, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX(column), centerY(row), mCellSize * DOT_RADIUS, mPaint);
      }

    if (mDisplayMode == DisplayMode.Animate)
      postInvalidateOnAnimation();
  }// onDraw
}// LockPatternView
