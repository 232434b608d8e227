/*
 * Draws a 10-by-10 Battleship board as a square custom View and turns touches into either dragging
 * the player's own boats or firing at the opponent's. onMeasure fixes the cell size, and onDraw
 * paints grid lines, boat bitmaps from a soft-reference cache, then hit and miss markers from the
 * shot lists. Cells are numbered x + 10*y throughout. Shot results go out as Message codes to the
 * Handler given by setHandler, which must be set before any shot is handled. isSelf,
 * enableMovement and enableBombing decide which touch path runs.
 */
package com.garnorix.battleship;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DrawView extends View {
	/**
	 * Pixel inset of the grid from the view's top-left corner; every cell-to-pixel and
	 * pixel-to-cell conversion adds or subtracts it.
	 */
	private final int MARGIN = 5;
	/**
	 * Side of one cell in pixels, set in onMeasure; drawing and touch handling multiply or divide
	 * by it, so measurement must come first.
	 */
	private int mCellSize;
	/**
	 * Index into _boats of the selected boat, or -1 for none; onDraw resets it to -1 whenever
	 * movement is disabled.
	 */
	private int activeBoat = -1;
	private int mScreenHeight;
	private int mTouchX;
	private int mTouchY;
	/**
	 * Cell indexes already fired on this board, split by outcome; together they give the shot
	 * count and block repeat shots on a cell.
	 */
	private ArrayList<Integer> hits = new ArrayList<Integer>();
	private ArrayList<Integer> misses = new ArrayList<Integer>();
	/**
	 * Static, so all instances share them; they are built once, on the first draw, at that view's
	 * cell size.
	 */
	private static Bitmap hitBitmap;
	private static Bitmap missBitmap;
	private Iterator<Integer> itr;
	/**
	 * True when this board shows the player's own fleet, whose afloat boats are drawn and can be
	 * dragged; false shows only sunk enemy boats and accepts bombs.
	 */
	public boolean isSelf = true;
	private Boat[] _boats = new Boat[5];
	public boolean enableMovement = false;
	public boolean enableBombing = false;
	/**
	 * Shots left in the current turn; bomb ignores touches at zero and turns bombing off when a
	 * shot brings it to zero.
	 */
	public int remainingMoves = 0;
	private Handler mHandler = null;

	public int shotsFired() {
		return (hits.size()) + (misses.size());
	}

	/**
	 * The float cast avoids integer division, so 3 hits in 4 shots gives 0.75, formatted as a
	 * percentage for the default locale; with no shots it returns N/A rather than dividing by
	 * zero.
	 */
	public String hitPercent() {
		if (shotsFired() == 0) {
			return "N/A";
		} else {
			NumberFormat nf = NumberFormat.getPercentInstance();
			return nf.format((float) (hits.size()) / shotsFired());
		}
	}

	public int shotsHit() {
		if (shotsFired() == 0) { // no shots fired
			return 0;
		} else {
			return hits.size();
		}
	}

	float newHeight;
	float newWidth;
	int orgheight;
	int orgwidth;

	public void recycleBitmaps() {
	}

	/**
	 * Image cache key: boat type, plus 100 when vertical, plus 5 when selected.
	 */
	int boatImageSelector = 0;

	// Cache of scaled boat images, keyed by image selector
	private final HashMap<Integer, SoftReference<Bitmap>> imageCache = new HashMap<Integer, SoftReference<Bitmap>>();

	/**
	 * Returns the bitmap for a key built as in image(), decoding and scaling from resources only
	 * when the cache entry is missing or has been collected.
	 */
	public Bitmap getBoatImage(int i) {
		Bitmap image = null;
		SoftReference<Bitmap> ref = imageCache.get(i); // Try the cache...

		if (ref != null)
			image = ref.get();

		if (image == null) // Cache miss
		{
			float size = 0;

			// Flags are removed in the reverse order of how they were added: key 107 is vertical
			// (7 left), then selected (2 left), leaving boat type 2. This decoding relies on boat
			// types being below 5.
			boolean isVertical = i > 99;
			i = (isVertical ? i - 100 : i);

			boolean isSelected = i > 4;
			i = (i > 4 ? i - 5 : i);

			switch (i) {
			case Statics.SUB:
				if (isSelected) {
					image = BitmapFactory.decodeResource(r,
							R.drawable.submarineselected);
				} else {
					image = BitmapFactory.decodeResource(r, R.drawable.submarine);
				}
				size = 2;
				break;
			case Statics.AIRCRAFT:
				if (isSelected) {
					image = BitmapFactory.decodeResource(r,
							R.drawable.aircraftcarrierselected);
				} else {
					image = BitmapFactory.decodeResource(r,
							R.drawable.aircraftcarrier);
				}
				size = 5;
				break;
			case Statics.DESTROYER:
				if (isSelected) {
					image = BitmapFactory.decodeResource(r,
							R.drawable.destroyerselected);
				} else {
					image = BitmapFactory.decodeResource(r, R.drawable.destroyer);
				}
				size = 3;
				break;
			case Statics.BATTLESHIP:
				if (isSelected) {
					image = BitmapFactory.decodeResource(r,
							R.drawable.battleshipselected);
				} else {
					image = BitmapFactory.decodeResource(r,
							R.drawable.battleship);
				}
				size = 4;
				break;
			case Statics.PATROL:
				if (isSelected) {
					image = BitmapFactory.decodeResource(r,
							R.drawable.patrolselected);
				} else {
					image = BitmapFactory.decodeResource(r, R.drawable.patrol);
				}
				size = 2;
				break;
			default:
				break;
			}

			// Scale the art to one cell high and size cells long; with 40-pixel cells a carrier
			// becomes 200 by 40.
			orgheight = image.getHeight();
			orgwidth = image.getWidth();
			newHeight = (float) mCellSize / orgheight;

			newWidth = ((float) mCellSize * size) / orgwidth;

			Matrix matrix = new Matrix();
			matrix.postScale(newWidth, newHeight);

			// Rotating after scaling stands the long side upright, so a vertical carrier comes out
			// 40 wide and 200 tall.
			if (isVertical)
				matrix.postRotate(90);

			// Rebuild the original key so the stored entry matches the next lookup for the same
			// boat state.
			i = (isVertical ? i + 100 : i);
			i = (isSelected ? i + 5 : i);

			image = Bitmap.createBitmap(image, 0, 0, orgwidth, orgheight,
					matrix, true);
			// Add it to the cache
			imageCache.put(i, new SoftReference<Bitmap>(image));
		}
		return image;
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The marker bitmaps depend on mCellSize, so they are made here, after measurement, rather
		// than at construction.
		if (hitBitmap == null)
			setBitmaps();

		if (!enableMovement) // no boat is shown as selected while movement is disabled
			activeBoat = -1;

		drawGrid(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		// Only take on height so as to get a square size
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// For example, a height of 410 leaves 400, which gives 40-pixel cells and a grid ending at
		// pixel 405, inside the 410 square.
		mScreenHeight = size - 10;
		mCellSize = (int) Math.floor(mScreenHeight / 10);
		// Both sides take the height, which keeps the board square whatever width is offered.
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	Paint paint;
	private Resources r = getResources();
	int i;

	/**
	 * Paints back to front (clear, grid lines, boats, then hit and miss markers) so markers sit
	 * over the boats they hit. The allocation limit is zero while drawing and is restored in
	 * finally even if a step throws.
	 */
	private void drawGrid(Canvas canvas) {
		int previousLimit = -1;
		try {
			previousLimit = Debug.setAllocationLimit(0);
			paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(Color.TRANSPARENT);
			canvas.drawPaint(paint);

			// Eleven lines bound ten cells, from MARGIN to 10 * mCellSize + MARGIN.
			for (i = 0; i < 11; i++) {
				paint.setColor(Color.LTGRAY);
				// The selected boat is later drawn with this same paint, so it shows at alpha 190;
				// unselected boats use a null paint and draw opaque.
				paint.setAlpha(190);
				canvas.drawLine(i * mCellSize + MARGIN, MARGIN, i * mCellSize
						+ MARGIN, 10 * mCellSize + MARGIN, paint);
			}

			paint.setStyle(Style.STROKE);

			for (i = 0; i < 11; i++) {
				canvas.drawLine(MARGIN, i * mCellSize + MARGIN, 10 * mCellSize
						+ MARGIN, i * mCellSize + MARGIN, paint);
			}

			for (i = 0; i < _boats.length; i++) {
				// The own board shows only boats still afloat, while the opponent's board reveals
				// a boat only once it has sunk.
				if (_boats[i] != null
						&& ((isSelf && _boats[i].health > 0) || (!isSelf && _boats[i].health == 0))) {
					if (activeBoat == i) {
						canvas.drawBitmap(image(_boats[i], mCellSize, true),
								_boats[i].XCoordinate * mCellSize + MARGIN,
								_boats[i].YCoordinate * mCellSize + MARGIN,
								paint);
					} else {
						canvas.drawBitmap(image(_boats[i], mCellSize, false),
								_boats[i].XCoordinate * mCellSize + MARGIN,
								_boats[i].YCoordinate * mCellSize + MARGIN,
								null);
					}
				}
			}

			// Draw Hits, over the boats they hit
			for (itr = hits.iterator(); itr.hasNext();) {
				i = itr.next();
				// For example, cell 37 gives x 7 and y 3. The extra 5 pixels inset the
				// three-quarter-cell marker inside its cell.
				int x = i % 10;
				int y = (i - x) / 10;
				canvas.drawBitmap(hitBitmap, x * mCellSize + MARGIN + 5, y
						* mCellSize + MARGIN + 5, null);
			}

			// Draw misses
			for (itr = misses.iterator(); itr.hasNext();) {
				i = itr.next();
				int x = i % 10;
				int y = (i - x) / 10;
				canvas.drawBitmap(missBitmap, x * mCellSize + MARGIN + 5, y
						* mCellSize + MARGIN + 5, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Debug.setAllocationLimit(previousLimit);
		}
	}

	/**
	 * Builds the cache key from the boat's orientation and selection; for example, a vertical,
	 * selected boat of type 3 gives key 108.
	 */
	public Bitmap image(Boat b, int mCellSize, boolean selected) {
		boatImageSelector = b.boatType;
		if (!b.isHorizontal)
			boatImageSelector += 100;
		if (selected)
			boatImageSelector += 5;
		return getBoatImage(boatImageSelector);
	}

	/**
	 * Tests whether the selected boat, turned about its current origin, would stay on the board
	 * and clear every other boat; returns false when nothing is selected.
	 */
	public boolean canRotate() {
		if (activeBoat < 0)
			return false;
		return isValidPosition(_boats[activeBoat], _boats[activeBoat].XCoordinate, _boats[activeBoat].YCoordinate, true);
	}

	/**
	 * Does no checking of its own; canRotate answers whether the turned placement is valid.
	 */
	public void rotate() {
		if (activeBoat >= 0)
			_boats[activeBoat].rotate();
	}

	/**
	 * Scales the explosion and splash art to three quarters of a cell square (30 pixels for
	 * 40-pixel cells), which leaves room for the 5-pixel inset used when drawing.
	 */
	private void setBitmaps() {
		Bitmap originalImage;

		originalImage = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.explosion);
		int orgheight = originalImage.getHeight();
		int orgwidth = originalImage.getWidth();
		float newHeight = (float) mCellSize * 0.75f / orgheight;

		float newWidth = ((float) mCellSize * 0.75f) / orgwidth;

		Matrix matrix = new Matrix();
		matrix.postScale(newWidth, newHeight);

		hitBitmap = Bitmap.createBitmap(originalImage, 0, 0, orgwidth,
				orgheight, matrix, true);

		originalImage = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.splash);
		orgheight = originalImage.getHeight();
		orgwidth = originalImage.getWidth();
		newHeight = (float) mCellSize * 0.75f / orgheight;

		newWidth = ((float) mCellSize * 0.75f) / orgwidth;

		matrix = new Matrix();
		matrix.postScale(newWidth, newHeight);

		missBitmap = Bitmap.createBitmap(originalImage, 0, 0, orgwidth,
				orgheight, matrix, true);
	}

	/**
	 * Valid means the origin is on the board, the boat's length fits before the edge, and none of
	 * its cells overlap another boat. With isRotating, the length test uses the orientation the
	 * boat would turn to.
	 */
	public boolean isValidPosition(Boat currentBoat, int X, int Y,
			boolean isRotating) {
		if (X < 0 || X > 9 || Y < 0 || Y > 9) {
			return false;
		} else {
			if (isRotating) {
				if (!currentBoat.isHorizontal) {
					// For example, a five-cell boat starting at 6 needs 6 + 5 = 11 > 10, so it
					// would overhang the edge.
					if ((currentBoat.position.size() + X) > 10) {
						return false;
					}
				} else {
					if (((currentBoat.position.size() + Y) > 10)) {
						return false;
					}
				}
			} else {
				if (currentBoat.isHorizontal) {
					if ((currentBoat.position.size() + X) > 10) {
						return false;
					}
				} else {
					if (((currentBoat.position.size() + Y) > 10)) {
						return false;
					}
				}
			}
			// The overlap test below compares newposition, read after testMove, against each other
			// boat's current position.
			currentBoat.testMove(isRotating, X, Y);
			// if it doesn't touch another boat then it's valid
			for (Boat b : _boats) {
				if (!currentBoat.equals(b)) {
					// Any shared cell rejects the placement; every _boats slot must hold a boat
					// for this loop.
					for (int i : currentBoat.newposition) {
						if (b.position.contains(i)) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Returns the number of ships that are still afloat.
	 */
	public int remainingShips() {
		int total = 0;
		// A boat counts as sunk once its health reaches zero; every slot must be filled.
		for (Boat b : _boats)
			if (b.health > 0)
				total++;
		return total;
	}

	/**
	 * Handles user touch to move boats on the field.
	 */
	public void moveShip(MotionEvent event) {
		final int eventaction = event.getAction();

		final int X = (int) event.getX();
		final int Y = (int) event.getY();

		// The grid starts MARGIN pixels in.
		mTouchX = (X - MARGIN) / mCellSize;
		mTouchY = (Y - MARGIN) / mCellSize;

		switch (eventaction) {

		// A press selects the boat under the finger. If several report a hit, the last one in the
		// array wins; a press on open water clears the selection.
		case MotionEvent.ACTION_DOWN:
			boolean boatSelected = false;
			for (int i = 0; i < _boats.length; i++) {
				if (_boats[i].isHit(mTouchX, mTouchY)) {
					activeBoat = _boats[i].boatType;
					boatSelected = true;
				}
			}
			if (!boatSelected)
				activeBoat = -1;
			break;

		case MotionEvent.ACTION_MOVE:
			// If none of the three placements below is valid, the boat stays where it was.
			if (activeBoat > -1) {
				// always try to place it where we touched it
				// if that location is valid
				if (isValidPosition(_boats[activeBoat], mTouchX, mTouchY, false)) {
					_boats[activeBoat].placeShip(mTouchX, mTouchY);
					// if that location is not valid, try moving it up/down
				} else if (isValidPosition(_boats[activeBoat], _boats[activeBoat].XCoordinate, mTouchY, false)) {
					_boats[activeBoat].placeShip(_boats[activeBoat].XCoordinate, mTouchY);
					// if that location is not valid, try moving it left/right
				} else if (isValidPosition(_boats[activeBoat], mTouchX, _boats[activeBoat].YCoordinate, false)) {
					_boats[activeBoat].placeShip(mTouchX, _boats[activeBoat].YCoordinate);
				}
			}
			break;

		}

		invalidate();

	}

	/**
	 * Returns a random int from 0 to bound - 1
	 */
	public static int rand(int bound) {
		return rand(0, bound - 1);
	}

	/**
	 * Returns a random integer from low to high, inclusive
	 */
	public static int rand(int low, int high) {
		// Math.random is below 1, so scaling by the number of values and truncating stays within
		// low to high; rand(0, 9) multiplies by 10 and yields 0 to 9.
		return (int) (Math.random() * (high - low + 1)) + low;
	}

	/**
	 * Position boats randomly prior to start
	 */
	public void placeRandom() {
		// Starting off the board makes the first check fail, so the first boat always gets a
		// random orientation and origin. Later boats first test the previous boat's origin with
		// their own orientation.
		int x = -1;
		int y = -1;
		for (int i = 0; i < 5; i++) {
			activeBoat = i;

			// Orientation and origin are redrawn on every failed try until a placement fits.
			while (!isValidPosition(_boats[activeBoat], x, y, false)) {
				_boats[activeBoat].isHorizontal = (rand(0, 1) == 0);
				x = rand(0, 9);
				y = rand(0, 9);
			}
			_boats[activeBoat].placeShip(x, y);
		}
	}

	/**
	 * Checks if supplied position touches any boat
	 * 
	 * @param position
	 *            cell index
	 * @return true/false
	 */
	public boolean touchesBoat(int position) {
		// Uses the same x + 10*y decoding as drawing; a hit also selects that boat as a side
		// effect.
		int x = position % 10;
		int y = (position - x) / 10;
		boolean boatHit = false;
		for (int i = 0; i < _boats.length; i++) {
			if (_boats[i].isHit(x, y)) {
				activeBoat = _boats[i].boatType;
				boatHit = true;
			}
		}
		return boatHit;
	}

	/**
	 * Detonates a bomb on the supplied cell and checks for a boat hit
	 * 
	 * @param cell
	 *            cell index
	 */
	public void detonateBomb(int cell) {
		// Applies an incoming shot to this board. Each boat covering the cell loses one health,
		// and one that reaches zero reports DESTROYED with its description before HIT or MISS is
		// sent.
		int x = cell % 10;
		int y = (cell - x) / 10;
		boolean boatHit = false;
		for (int i = 0; i < _boats.length; i++) {
			if (_boats[i].isHit(x, y)) {
				activeBoat = _boats[i].boatType;
				_boats[i].health--;
				boatHit = true;
				if (_boats[i].health == 0) {
					Message m = Message.obtain(mHandler, Statics.DESTROYED,
							_boats[i].toString());
					m.sendToTarget();
				}
			}
		}

		if (boatHit) {
			Message m = Message.obtain(mHandler, Statics.HIT,
					null);
			m.sendToTarget();
			hits.add(cell);
		} else {
			misses.add(cell);
			Message m = Message.obtain(mHandler, Statics.MISS,
					null);
			m.sendToTarget();
		}

		// Losing the last ship sends NOREMAININGSHIPS in place of a redraw.
		if (remainingShips() == 0) {
			Message m = Message.obtain(mHandler, Statics.NOREMAININGSHIPS,
					null);
			m.sendToTarget();
		} else {
			invalidate();
		}

	}

	/**
	 * Sets selected cell to detonate and checks for a boat hit
	 * 
	 * @param event
	 *            touch event
	 */
	public void bomb(MotionEvent event) {
		// Touches are ignored once this turn's shots are used up.
		if (remainingMoves == 0)
			return;

		final int eventaction = event.getAction();

		final int X = (int) event.getX();
		final int Y = (int) event.getY();

		// For example, with 40-pixel cells a touch at (285, 125) maps to column 7, row 3, which is
		// cell 37.
		mTouchX = (X - MARGIN) / mCellSize;
		mTouchY = (Y - MARGIN) / mCellSize;

		// Touches past the grid's right or bottom edge are dropped.
		if (mTouchX > 9 || mTouchY > 9)
			return;

		int cell = mTouchX + mTouchY * 10;
		// This runs before the action is checked, so pressing or dragging over a played cell also
		// reports ALREADYPLAYED.
		if (hits.contains(cell) || misses.contains(cell)) {// already been there
			Message m = Message.obtain(mHandler, Statics.ALREADYPLAYED,
					"");
			m.sendToTarget();
			return;
		}

		switch (eventaction) {

		// Only lifting the finger fires. Each shot sends BOMB with the cell and then HIT or MISS,
		// and uses one move whatever the outcome.
		case MotionEvent.ACTION_UP:
			boolean boatHit = false;
			for (int i = 0; i < _boats.length; i++) {
				if (_boats[i].isHit(mTouchX, mTouchY)) {
					activeBoat = _boats[i].boatType;
					_boats[i].health--;
					boatHit = true;
					if (_boats[i].health == 0) {
						Message m = Message.obtain(mHandler,
								Statics.SANK, _boats[i]
										.toString());
						m.sendToTarget();
					}
				}
			}
			Message m = Message.obtain(mHandler, Statics.BOMB,
					cell);
			m.sendToTarget();
			if (boatHit) {
				m = Message.obtain(mHandler, Statics.HIT,
						null);
				m.sendToTarget();
				hits.add(cell);
				remainingMoves--;
			} else {
				m = Message.obtain(mHandler, Statics.MISS,
						null);
				m.sendToTarget();
				misses.add(cell);
				remainingMoves--;
			}

			// Sinking the fleet takes priority over running out of moves; bombing is switched off
			// only when moves run out.
			if (remainingShips() == 0) {
				m = Message.obtain(mHandler, Statics.NOREMAININGSHIPS,
						null);
				m.sendToTarget();
			} else if (remainingMoves == 0) {
				enableBombing = false;
				m = Message.obtain(mHandler,
						Statics.NOREMAININGMOVES, "");
				m.sendToTarget();
			}
			break;

		}
		invalidate();

	}

	/**
	 * Routes a touch to dragging on the own board or to firing on the opponent's board. Returning
	 * true keeps this View receiving the rest of the gesture, which moveShip and bomb need for
	 * their MOVE and UP events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// For moving boats
		if (isSelf && enableMovement) {
			moveShip(event);
		}
		// For bombing your opponent
		else if (!isSelf && enableBombing) {
			bomb(event);
		}

		final int X = (int) event.getX();
		final int Y = (int) event.getY();

		mTouchX = X / mCellSize;
		mTouchY = Y / mCellSize;

		invalidate();
		return true;
	}

	/**
	 * Keeps the caller's array itself, so changes made through either reference are seen by both.
	 */
	public void setBoats(Boat[] b) {
		_boats = b;
	}

	public Boat[] getBoats() {
		return _boats;
	}

	/**
	 * Clears shot history, selection and input flags for a new game; the boats and remainingMoves
	 * are left as they are.
	 */
	public void initializeVariables() {
		hits.clear();
		misses.clear();
		activeBoat = -1;
		enableMovement = false;
		enableBombing = false;
		invalidate();
	}

	/**
	 * Creates one boat of each type in a fixed slot order; drawing, placement and scoring all walk
	 * these five slots by index.
	 */
	public void initializeBoats() {
		_boats[0] = new Boat(Statics.SUB);
		_boats[1] = new Boat(Statics.AIRCRAFT);
		_boats[2] = new Boat(Statics.DESTROYER);
		_boats[3] = new Boat(Statics.BATTLESHIP);
		_boats[4] = new Boat(Statics.PATROL);
	}

	/**
	 * Used when the view is inflated from layout XML; sizes are not known until onMeasure runs.
	 */
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
