/*
 * Draws the drag-and-drop overlay for the home screen. While an item is dragged, it splits the
 * pager's area into a grid of cells, marks the corners of cells near the current target, and eases
 * a shadow of the item toward that target. drawThisRect sets the target each time the drop cell
 * changes. setLoadRect starts a timer-driven angle that grows while the shadow overlaps the load
 * rect and opens the edit popup at 360. enableGrid(false) clears all of this drag state. Grid
 * counts, cell bounds and paints are static, so every instance shares the values calcRects last
 * computed.
 */
package com.alrera.launcher.view;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcherpro.EditItem;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.WidgetDragListener;

import java.util.Timer;
import java.util.TimerTask;

import tools.Tools;

public class CustomHomeView extends RelativeLayout {

	/**
	 * Square centred on the point given to setLoadRect; only while movingRect overlaps it can the
	 * long-press angle grow.
	 */
	public RectF loadRect;
	/**
	 * Cell bounds the dragged item should settle into, as last given to drawThisRect; null before
	 * that and after enableGrid(false).
	 */
	public RectF targetRect;
	/**
	 * Where the shadow is drawn; it is created at the first target and eased toward each later one
	 * in onDraw.
	 */
	private RectF movingRect;
	/**
	 * Indexed [column][row] and rebuilt by calcRects.
	 */
	private static Rect[][] gridBounds;
	private static int numColumns;
	private static int numRows;
	private static Paint paint;
	private static Paint shadowPaint;

	/**
	 * Static, so the edit popup opens only once per drag until enableGrid(false) resets it.
	 */
	private static boolean longMenuOpened = false;

	private static int BrickSizeX;
	private static int BrickSizeY;

	/**
	 * Written by onDraw and read by the timer thread: true adds 5 to the angle per tick, false
	 * subtracts 10.
	 */
	boolean angleUp;
	/**
	 * Null means no long-press tracking; setLoadRect starts it at -90 and the popup opens once it
	 * reaches 360.
	 */
	private Float angle;
	private boolean drawGrid = false;
	Timer timer;
	Bitmap shadowDrawable;
	Bitmap gridCorner;
	Matrix matrix;
	float speedX;
	float speedY;
	private int tag;
	private int type;
	float sizeW;
	float sizeH;
	private boolean isWidget;

	private MainActivity activity;

	public CustomHomeView(MainActivity context) {
		super(context);

		this.activity = context;

		if (paint == null) {
			paint = new Paint();
			paint.setAlpha(125);
			paint.setAntiAlias(true);
		}

		// SRC_IN with a colour filter paints every opaque pixel of the shadow bitmap in the
		// half-transparent white, keeping only its shape.
		if (shadowPaint == null) {
			shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

			int color = context.getResources().getColor(R.color.White_transparent_50_percent);

			shadowPaint.setColorFilter(new PorterDuffColorFilter(color,
					PorterDuff.Mode.SRC_IN));

		}

		enableLayoutChanges();

		// Any touch closes the widget resize layouts; returning false leaves the event to normal
		// handling.
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				WidgetDragListener.disableResizeLayouts(activity, null);

				return false;
			}

		});
	}

	/**
	 * Without a transition, child views appear and disappear at once; enableLayoutChanges restores
	 * animated appearing and disappearing.
	 */
	public void disableLayoutChanges() {
		setLayoutTransition(null);
	}

	public void enableLayoutChanges() {
		setLayoutTransition(new LayoutTransition());
		getLayoutTransition().enableTransitionType(
				LayoutTransition.APPEARING);
		getLayoutTransition().enableTransitionType(
				LayoutTransition.DISAPPEARING);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isWidget && !Properties.homePageProp.widgetGridSnap)
			return;

		if (!drawGrid)
			return;

		double rightX;
		double bottomY;
		double leftX;
		double topY;

		if (Properties.DEBUG) {
			if (loadRect != null && movingRect != null) {
				paint.setColor(Color.BLUE);
				canvas.drawRect(loadRect, paint);
				paint.setColor(Color.RED);
				canvas.drawRect(movingRect, paint);
			}
			if (targetRect != null) {
				paint.setColor(Color.YELLOW);
				canvas.drawRect(targetRect, paint);
			}

		}
		// Recomputed every frame so the grid follows orientation and pager size changes.
		calcRects();

		// Holding the dragged item over the load rect lets the angle grow until the edit popup opens
		if (angle != null && !longMenuOpened && loadRect != null && movingRect != null
				&& RectF.intersects(movingRect, loadRect)) {

			// Starting at -90 and adding 5 per tick, the angle needs 90 ticks of overlap to reach
			// 360.
			if (angle < 360) {
				angleUp = true;
			} else {
				longMenuOpened = true;

				// The popup is created lazily, reused across drags, told which item (tag, type) to
				// edit and anchored at the shadow.
				if (activity.editFolder == null)
					activity.editFolder = new EditItem(activity);
				activity.editFolder.setTag(tag);
				activity.editFolder.setType(type);
				activity.editFolder.showPopupWindow(movingRect);

			}
			paint.setColor(Properties.appProp.actionBarItemColor);
		} else {
			// Once the shadow leaves the load rect, angleUp is false and the timer rewinds the
			// angle; below 1 the timer stops and the angle is pinned at 0.
			if (loadRect == null || movingRect == null
					|| !RectF.intersects(movingRect, loadRect))
				activity.dismissEditPopup();
			if (angle != null) {
				angleUp = false;
				paint.setColor(Properties.appProp.actionBarItemColor);
				if (angle < 1) {
					cancelTimer();
					angle = 0f;
				}
			}
		}

		if (Properties.homePageProp.gridSnap) {
			// Draw grid corners only near the current target cell
			for (int y = 0; y < numRows; y++) {
				for (int x = 0; x < numColumns; x++) {

					// Each cell corner is shifted by half the corner bitmap's width on both axes
					// so the bitmap centres on the grid point.
					rightX = gridBounds[x][y].right - gridCorner.getWidth() / 2;
					bottomY = gridBounds[x][y].bottom - gridCorner.getWidth() / 2;

					leftX = gridBounds[x][y].left - gridCorner.getWidth() / 2;
					topY = gridBounds[x][y].top - gridCorner.getWidth() / 2;

					// With no target these stay 0, which is below the range, so every corner is
					// drawn.
					double distBottomRight = 0;
					double distBottomLeft = 0;
					double distTopRight = 0;

					if (targetRect != null) {
						distBottomRight = Math.hypot(rightX
								- targetRect.centerX(), bottomY
								- targetRect.centerY());
						distBottomLeft = Math.hypot(leftX
								- targetRect.centerX(), bottomY
								- targetRect.centerY());
						distTopRight = Math.hypot(rightX
								- targetRect.centerX(), topY
								- targetRect.centerY());
					}
					double cornerRange = Properties.numtodp(200, activity);
					// Each cell draws its bottom-right corner; only the first column adds
					// bottom-left and only the first row adds top-right, so shared corners are not
					// drawn twice.
					if (distBottomRight < cornerRange) {
						canvas.drawBitmap(gridCorner, (int) rightX, (int) bottomY, paint);

					}
					if (x == 0 && distBottomLeft < cornerRange)
						canvas.drawBitmap(gridCorner, (int) leftX, (int) bottomY, paint);
					if (y == 0 && distTopRight < cornerRange)
						canvas.drawBitmap(gridCorner, (int) rightX, (int) topY, paint);

				}
			}
		}

		if (targetRect != null && movingRect != null) {

			// A widget shadow takes the target's size; an icon shadow is the icon size minus 20dp.
			if (isWidget) {
				sizeW = targetRect.width();
				sizeH = targetRect.height();
			} else {
				sizeW = Properties.homePageProp.iconSize - Properties.numtodp(20, activity);
				sizeH = Properties.homePageProp.iconSize - Properties.numtodp(20, activity);
			}

			// Move the dragged rect a fifth of the remaining distance toward the target each frame
			speedX = Math.abs((targetRect.left + targetRect.width() / 2 - (int) (movingRect.left + movingRect.width() / 2)) / 5);
			speedY = Math.abs((targetRect.top + targetRect.height() / 2 - (int) (movingRect.top + movingRect.height() / 2)) / 5);

			// The step is a fifth of the remaining gap, so the shadow approaches without
			// overshooting: a 100 px gap becomes 80, then 64.
			if (movingRect.left > targetRect.left + targetRect.width() / 2
					- movingRect.width() / 2) {
				movingRect.offset(-speedX, 0);
			}
			if (movingRect.left < targetRect.left + targetRect.width() / 2
					- movingRect.width() / 2) {
				movingRect.offset(speedX, 0);
			}
			if (movingRect.top > targetRect.top + targetRect.height() / 2
					- movingRect.height() / 2) {
				movingRect.offset(0, -speedY);
			}
			if (movingRect.top < targetRect.top + targetRect.height() / 2
					- movingRect.height() / 2) {
				movingRect.offset(0, speedY);
			}

			if (shadowDrawable != null) {
				// Widget bitmaps are drawn at natural size from the shadow's top-left; icon
				// bitmaps are scaled to sizeW by sizeH and centred in movingRect.
				if (isWidget) {
					canvas.drawBitmap(shadowDrawable, movingRect.left,
							movingRect.top, shadowPaint);
				} else {
					matrix = Tools.getResizedMatrix(shadowDrawable, sizeW, sizeH);
					matrix.postTranslate(movingRect.left + movingRect.width()
							/ 2 - sizeW / 2, movingRect.top
							+ movingRect.height() / 2 - sizeH / 2);

					canvas.drawBitmap(shadowDrawable, matrix, shadowPaint);
				}
			} else {
				// With no bitmap, the target cell is filled with the paint instead.
				canvas.drawRect(targetRect, paint);
			}

		}

		// Requests the next frame, so the overlay redraws continuously while the grid is shown.
		invalidate();
	}

	/**
	 * Each call reloads the corner bitmap. Passing false stops the timer and clears every piece of
	 * drag state so the next drag starts fresh.
	 */
	public void enableGrid(boolean switchVal) {

		calcRects();
		drawGrid = switchVal;
		gridCorner = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.ic_grid_corner);
		if (!switchVal) {
			cancelTimer();
			longMenuOpened = false;
			shadowDrawable = null;
			matrix = null;
			targetRect = null;
			movingRect = null;
			isWidget = false;
			angle = null;
		}
		invalidate();
	}

	/**
	 * x and y are the centre and size the half-width: size 50 at (200,300) gives the rect
	 * (150,250)-(250,350).
	 */
	public void setLoadRect(int size, int x, int y, int tag, int type) {
		angle = (float) -90;
		startTimer();
		loadRect = new RectF(x - size, y - size, x + size, y + size);
		this.tag = tag;
		this.type = type;
	}

	/**
	 * Widgets arrive as a Bitmap, icons as a Drawable to convert; a null object keeps the previous
	 * bitmap but still updates isWidget.
	 */
	public void setDrawable(Object o, boolean isWidget) {
		if (o != null) {
			if (isWidget)
				shadowDrawable = (Bitmap) o;
			else
				shadowDrawable = Tools.drawableToBitmap((Drawable) o);
		}
		this.isWidget = isWidget;
	}

	public void drawThisRect(Rect nextRect) {
		// When snapping moves the target to a different cell, the popup closes and the angle drops
		// to 0, so the long press must start over.
		if (Properties.homePageProp.gridSnap && targetRect!=null && nextRect!=null) {
			Rect lastRect = touchingWhatRect((int) targetRect.centerX(), (int) targetRect.centerY());
			Rect nextLoc = touchingWhatRect(nextRect.centerX(), nextRect.centerY());
			if (lastRect.bottom != nextLoc.bottom
					|| lastRect.left != nextLoc.left
					|| lastRect.right != nextLoc.right
					|| lastRect.top != nextLoc.top) {
				activity.dismissEditPopup();
				cancelTimer();
				angle = 0f;
			}
		}
		targetRect = new RectF(nextRect);
		if (activity.editFolder != null
				&& loadRect != null
				&& movingRect != null
				&& !RectF.intersects(loadRect, movingRect))
			activity.dismissEditPopup();
		// The first target seeds the shadow's position, so it starts in that cell rather than
		// sliding in.
		if (movingRect == null && nextRect != null) {
			movingRect = new RectF(nextRect.left, nextRect.top, nextRect.right,
					nextRect.bottom);
		}
	}

	/**
	 * Row and column counts come from the global, landscape or portrait settings. Cell i starts at
	 * floor(i/n*width) and is width/n+1 wide, plus 1 more on the right and bottom, so neighbours
	 * overlap. For example, width 1080 and 5 columns give origins 0, 216, 432 and so on,
	 * BrickSizeX 217, and cell 0 spans 0 to 218.
	 */
	public void calcRects() {
		if (Properties.homePageProp.globalSetup) {
			numColumns = Properties.homePageProp.numColumnsGlobal;
			numRows = Properties.homePageProp.numRowsGlobal;
		} else if (activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
			numColumns = Properties.homePageProp.numColumnsLand;
			numRows = Properties.homePageProp.numRowsLand;
		} else {
			numColumns = Properties.homePageProp.numColumnsPort;
			numRows = Properties.homePageProp.numRowsPort;
		}
		int width = activity.homePager.getWidthAccurate();
		int height = activity.homePager.getHeightAccurate();
		int xValues[] = new int[numColumns];
		int yValues[] = new int[numRows];

		BrickSizeX = (int) ((double) width / (double) numColumns) + 1;
		BrickSizeY = (int) ((double) height / (double) numRows) + 1;

		gridBounds = new Rect[numColumns][numRows];

		for (int i = 0; i < numColumns; i++) {
			xValues[i] = (int) (((double) i / (double) numColumns) * (double) width);
		}
		for (int i = 0; i < numRows; i++) {
			yValues[i] = (int) (((double) i / (double) numRows) * (double) height);
		}

		for (int y = 0; y < numRows; y++) {
			for (int x = 0; x < numColumns; x++) {
				if (gridBounds[x][y] == null) {
					gridBounds[x][y] = new Rect(xValues[x], yValues[y],
							xValues[x] + BrickSizeX + 1, yValues[y]
									+ BrickSizeY + 1);
				} else {
					gridBounds[x][y].left = xValues[x];
					gridBounds[x][y].top = yValues[y];
					gridBounds[x][y].right = xValues[x] + BrickSizeX + 1;
					gridBounds[x][y].bottom = yValues[y] + BrickSizeY + 1;
				}
			}
		}
	}

	public int getBrickSizeX() {
		return BrickSizeX;
	}

	public int getBrickSizeY() {
		return BrickSizeY;
	}

	/**
	 * Returns the shared static array; the next calcRects replaces it with a new one.
	 */
	public Rect[][] getGridBounds() {
		return gridBounds;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public int getNumRows() {
		return numRows;
	}

	/**
	 * Scans row by row and returns the first cell containing the point, so in the overlap strip
	 * the upper or left cell wins. No match or any exception gives an empty Rect.
	 */
	public Rect touchingWhatRect(int x, int y) {
		calcRects();
		try {
			for (int j = 0; j < numRows; j++) {
				for (int i = 0; i < numColumns; i++) {
					if (gridBounds[i][j].contains(x, y)) {
						return gridBounds[i][j];
					}
				}
			}
		} catch (Exception e) {
		}
		return new Rect();
	}

	/**
	 * Same scan, but returns the column and row indices, or null when no cell contains the point.
	 */
	public Point touchingWhatRectLoc(int x, int y) {
		calcRects();
		try {
			for (int j = 0; j < numRows; j++) {
				for (int i = 0; i < numColumns; i++) {
					if (gridBounds[i][j].contains(x, y)) {
						return new Point(i, j);
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	// Advances or rewinds the long-press angle while an item is being dragged
	public void startTimer() {
		// Cancelling first keeps only one timer changing the angle.
		cancelTimer();
		timer = new Timer();
		// Runs on a background thread every 1 ms after a 100 ms delay.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Read once, since enableGrid(false) on the UI thread may null it mid-run.
				Float current = angle;
				// With the popup already open and the shadow off the load rect, the angle snaps to
				// 0 instead of rewinding.
				if (angleUp == false && longMenuOpened) {
					angle = 0f;
				} else if (current != null) {
					if (angleUp == false)
						angle = current - 10;
					else
						angle = current + 5;
				}

			}

		}, 100, 1);

	}

	/**
	 * Safe to call repeatedly; clearing the field lets startTimer and the checks above see that no
	 * timer runs.
	 */
	public void cancelTimer() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

}
