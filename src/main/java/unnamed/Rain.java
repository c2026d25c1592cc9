package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Rain {

	/**
	 * Y offset for the rain.
	 */
	public int offsetY = 0;
	
	/**
	 * X offset for the rain.
	 */
	public int offsetX = 0;
	
	/**
	 * Raindrops not at the lower bound.
	 */
	private int[] lineX = new int[0];
	private int[] lineY = new int[0];
	
	/**
	 * Raindrops that hit the lower bound.
	 */
	private int[] arcX = new int[0];
	private int[] arcY = new int[0];
	
	/**
	 * Random number generator.
	 */
	private Random random = new Random();
		
	private void advance() {
		
		//Update arcs.
		for (int i = arcX.length - 1; i >= 0; i--) {
			// Each arc lasts two frames. A positive x marks the first, narrow frame; it is negated
			// for the second, wide frame and removed on the frame after.
			if (arcX[i] > 0)
				arcX[i] = -arcX[i];
			else {
				arcX = resizeArray(arcX, i, -1);
				arcY = resizeArray(arcY, i, -1);
				
			}
		}
				
		//Update raindrops.
		for (int i = lineX.length - 1; i >= 0; i--) {
			lineX[i] -= 30;
			lineY[i] += 40;
			// Drops start at Y 0 to 30 and fall 40 per frame, so each lands after 7 or 8 frames.
			if (lineY[i] >= 300) {
				
				//Raindrop has reached the bottom.
				
				//Create a new arc.
				int incrSize = arcX.length;
				arcX = resizeArray(arcX, incrSize, 1);
				arcY = resizeArray(arcY, incrSize, 1);
				arcX[incrSize] = lineX[i];
				// Drawn at offsetY + 115 + 183 to 190, which is 298 to 305 below offsetY.
				arcY[incrSize] = 180 + randomInt(3, 10);
				
				//Delete the original.
				lineX = resizeArray(lineX, i, -1);
				lineY = resizeArray(lineY, i, -1);
			}
		}
		
		//Create new raindrops.
		int incrSize = lineX.length;
		lineX = resizeArray(lineX, incrSize, 4);
		lineY = resizeArray(lineY, incrSize, 4);
		for (int i = 0; i < 4; i++) {
			lineX[incrSize + i] = randomInt(0, 400);
			//Raindrop Y value is between 0 and 30.
			lineY[incrSize + i] = randomInt(0, 30);
		}
	}
	
	/**
	 * Each call advances the rain one step, so its speed follows the draw rate.
	 */
	public final void draw(Graphics g) {
		advance();
		
		g.setColor(0x00A09DBA);
		
		//Draw raindrops.
		int size = lineX.length - 1;
		for (int i = size; i >= 0; i--)
			g.drawLine(offsetX + lineX[i], offsetY + 30 + lineY[i],
					offsetX + lineX[i] + 5, offsetY + 30 + lineY[i] - 5);
		
		//Draw arcs.
		size = arcX.length - 1;
		for (int i = size; i >= 0; i--) {
			int x;
			int offset;
			
			if (arcX[i] > 0) {
				x = arcX[i];
				offset = 1;
			}
			else {
				x = -arcX[i];
				offset = 2;
			}
			
			// Subtracting 1 for width 3, or 2 for width 5, centres the arc on the drop's x.
			g.drawArc(offsetX + (x - offset),
					offsetY + 115 + arcY[i],
					arcX[i] > 0 ? 3 : 5, 2, 0, 360);
		}
	}
	
	/**
	 * Changes the size of 'array' by 'delta', inserting positions at
	 * 'index' when 'delta' is positive and removing them otherwise.
	 * Will throw ArrayIndexOutOfBoundsException.
	 * 
	 * @param array
	 * @param index
	 * @param delta
	 */
	private static int[] resizeArray(int[] array, int index, int delta) {
		// [a, b, c] with index 1 and delta -1 gives [a, c]; with delta 2 it gives [a, 0, 0, b, c].
		int size = array.length;
		int[] newArray = new int[size + delta];
		
		//Copy from the beginning of the array to 'index'.
		System.arraycopy(array, 0, newArray, 0, index);
		
		if (delta > 0)
			//Add a new position
			System.arraycopy(array, index, newArray, index + delta, size - index);
		else
			//Skip a position
			System.arraycopy(array, index - delta, newArray, index, size + delta - index);
			
		
		return newArray;
	}
	
	private int randomInt(int min, int max) {
		// Shifting right by one clears the sign bit, so the remainder is never negative;
		// randomInt(3, 10) gives 3 to 10.
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}
}
