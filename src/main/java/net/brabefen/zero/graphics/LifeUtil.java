/*
 * Runs Conway's game of life on a grid with one cell for every 5×5 block of screen pixels.
 * startLife seeds two equal grids and starts a background thread that updates every cell of the
 * active grid from the neighbours in the inactive grid, then copies the active grid over the
 * inactive one as the next snapshot. render draws the active grid and can run on another thread
 * while ticks go on. endLife clears the volatile flag, so the loop stops after its current pass.
 */
package net.brabefen.zero.graphics;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

/**
 * Generates and renders Conway's game of life.
 */
public class LifeUtil {

	/**
	 * Data structure to store cell data.
	 */
	private static class Cell {

		public boolean isAlive;
		public int x;
		public int y;

		public Cell(int xParam, int yParam) {
			x = xParam;
			y = yParam;
		}

		/**
		 * Copies the coordinates and state into a new cell, so the snapshot grid does not share
		 * objects with the grid being updated.
		 */
		public Cell duplicate() {
			Cell toReturn = new Cell(x, y);
			toReturn.isAlive = isAlive;
			return toReturn;
		}

		/**
		 * Neighbours come from the inactive snapshot through getCell, so cells already updated
		 * this tick do not affect the others.
		 */
		public void doTick() {
			Cell[] neighbours = new Cell[8];
			neighbours[0] = getCell(x - 1, y - 1);
			neighbours[1] = getCell(x, y - 1);
			neighbours[2] = getCell(x + 1, y - 1);
			neighbours[3] = getCell(x - 1, y);
			neighbours[4] = getCell(x + 1, y);
			neighbours[5] = getCell(x - 1, y + 1);
			neighbours[6] = getCell(x, y + 1);
			neighbours[7] = getCell(x + 1, y + 1);

			int liveNeighbors = 0;
			for (Cell cell : neighbours) {
				liveNeighbors += cell.isAlive ? 1 : 0;
			}
			// Three live neighbours make the cell alive, two keep its state, and any other count
			// kills it.
			if (liveNeighbors == 3) {
				isAlive = true;
			}
			if (liveNeighbors != 3 && liveNeighbors != 2) {
				isAlive = false;
			}
		}

	}

	/**
	 * A 640-pixel-wide screen gives 128 columns; both grids must have the same size because
	 * getCell wraps by the inactive grid's size.
	 */
	private static Cell[][] layerOne = new Cell[GraphicsUtil.getScreenWidth() / 5][GraphicsUtil.getScreenHeight() / 5];
	private static Cell[][] layerTwo = new Cell[layerOne.length][layerOne[0].length];
	private static Cell[][] activeLayer;
	private static Cell[][] inactiveLayer;

	private static volatile boolean isActive = false;

	/**
	 * Returns the cell at the given coordinates. Wraps around.
	 */
	public static Cell getCell(int x, int y) {
		// Wraps by one grid length only, which covers neighbour offsets of -1 and +1; for example
		// x = -1 with 128 columns becomes 127.
		if (x < 0) {
			x = inactiveLayer.length + x;
		}
		if (y < 0) {
			y = inactiveLayer[0].length + y;
		}
		if (y > inactiveLayer[0].length - 1) {
			y = y - inactiveLayer[0].length;
		}
		if (x > inactiveLayer.length - 1) {
			x = x - inactiveLayer.length;
		}
		return inactiveLayer[x][y];

	}

	/**
	 * Renders the current state of the board.
	 */
	public static void render(Graphics g, Color color) {
		long startTime = System.nanoTime();
		g.setColor(color);
		for (int x = 0; x < activeLayer.length; x++) {
			for (int y = 0; y < activeLayer[0].length; y++) {

				if (activeLayer[x][y].isAlive) {
					g.fillRect(x * 5, y * 5, 5, 5);
				}

			}
		}

		// Blacks out a 20-pixel strip at the bottom, as wide as the caption, so the timing text
		// stays readable over live cells.
		g.setColor(Color.black);
		g.fillRect(0, GraphicsUtil.getScreenHeight() - 20,
				GraphicsUtil.getStringWidth("Rendering Conway's life costs " + (System.nanoTime() - startTime) + " nanoseconds"), 20);

		g.setColor(Color.white);
		g.drawString("Rendering Conway's life costs " + (System.nanoTime() - startTime) + " nanoseconds", 0, GraphicsUtil.getScreenHeight() - 20);
	}

	/**
	 * Ends conway's life (logic thread)
	 */
	public static void endLife() {
		isActive = false;
	}

	/**
	 * Start conway's life (logic thread)
	 */
	public static void startLife() {
		isActive = true;
		activeLayer = layerOne;
		inactiveLayer = layerTwo;

		for (int x = 0; x < activeLayer.length; x++) {
			for (int y = 0; y < activeLayer[x].length; y++) {
				activeLayer[x][y] = new Cell(x, y);
				inactiveLayer[x][y] = new Cell(x, y);
				// Math.random() is below 1, so this is true only above 0.9, which seeds about one
				// cell in ten.
				if (Math.random() * 10 > 9) {
					activeLayer[x][y].isAlive = true;
					inactiveLayer[x][y].isAlive = true;
				}
			}
		}

		(new Thread() {
			private int totTicks = 0;

			@Override
			public void run() {
				// totTicks is checked after it is incremented, so the board is reseeded on every
				// 1001st tick.
				while (isActive) {
					totTicks++;
					for (Cell[] layer : activeLayer) {
						for (Cell cell : layer) {
							cell.doTick();
						}
					}

					// Reseed the board every 1000 ticks
					if (totTicks > 1000) {
						totTicks = 0;
						for (int x = 0; x < activeLayer.length; x++) {
							for (int y = 0; y < activeLayer[x].length; y++) {
								activeLayer[x][y] = new Cell(x, y);
								inactiveLayer[x][y] = new Cell(x, y);
								if (Math.random() * 10 > 9) {
									activeLayer[x][y].isAlive = true;
									inactiveLayer[x][y].isAlive = true;
								}
							}
						}
					}

					// Copying after the whole grid is updated keeps the snapshot fixed for the
					// whole next tick.
					for (int x = 0; x < inactiveLayer.length; x++) {
						for (int y = 0; y < inactiveLayer[x].length; y++) {
							inactiveLayer[x][y] = activeLayer[x][y].duplicate();
						}
					}
				}
			}
		}).start();
	}
}
