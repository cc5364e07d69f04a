package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* This class handles the basic functionality of a game board.
*/
public final class Board{

	/**
	 * Cell bits, indexed cells[y][x]: bit 0 hides the segment when set, bits 1-3 length, bits 4-6
	 * sprite frame, bit 7 filled, bit 8 flagged, bits 9-10 kind, bits 11-13 count, bit 14 marked.
	 * Frames are 0,1,2 for horizontal start, middle and end, 5,4,3 for vertical top, middle and
	 * bottom, and 6 for a single cell.
	 */
	public int[][] cells;			//10x10 array of cell bits. this holds all the data
	public int[] pieceBits;			//the bits for the currently held piece
	/**
	 * The shot fields are static, so every board animates and redraws the same coordinates.
	 */
	public static int shotX = -1;		//x of the cell shot at, until its result comes
	public static int shotY = -1;		//y of the cell shot at
	public static int shotBlink = 0;	//blink value of the cell shot at
	public int shipsLeft;
	private int cursorBlink = 0;	//cursor blink value
	private boolean turnToggle = false;

	public int color = 0xffffff;		//the outline color of a held piece
	public String name;					//the name of this board in string format

	private Image image = null;			//the pre-rendered empty grid
	private Graphics graphics = null;	//graphics for drawing into the grid image
	private SpriteSheet cellSprite = null;	//the cell sprite
	private SpriteSheet pieceSprite = null;	//the piece sprite
	public Vector dirtyCells = null;
	private static TextRenderer font = null;	//the shared font object for all boards
	public Point selected;	//the currently selected cell

	/**
	* Constructor
	*/
	public Board(int type, String id){
 		name = id;
		cells = new int [10][10];
		// Ten matches what generate type 0 places: 1 + 2 + 3 + 4 pieces.
		shipsLeft = 10;
		dirtyCells = new Vector();
		pieceSprite = ResourceLoader.getSprite(1);
		cellSprite = ResourceLoader.getSprite(0);
		if(font == null)
			font = ResourceLoader.getFont(1);

		generate(type);

		createBackground();
	}

	/**
	* Constructor
	*/
	public Board(String id){
		name = id;
		cells = new int [10][10];
		dirtyCells = new Vector();
		pieceSprite = ResourceLoader.getSprite(1);
		cellSprite = ResourceLoader.getSprite(0);
		if(font == null)
			font = ResourceLoader.getFont(1);

		createBackground();
	}

	/**
	* advances the cursor blinks and the cell animations
	*/
	public final void update(){
		if(selected != null){
			// Runs 0..9; paintCell shows frame 0 below 5 and frame 1 otherwise, so each half of
			// the blink lasts five updates.
			cursorBlink = ++cursorBlink % 10;
			GameScreen.markDirty(this, selected.x, selected.y);
		}
		if(Board.shotX > -1){
			Board.shotBlink = ++Board.shotBlink % 10;
			GameScreen.markDirty(this, Board.shotX, Board.shotY);
		}
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				switch(getKind(j, i)){
					case 1:		//mine
					{
						int count = getCount(j, i);
						// Mine frames cycle 0..5.
						setCount(j, i, ++count % 6);
						GameScreen.markDirty(this, j, i);
						break;
					}
					case 2:		//missed shot
					{
						int count = getCount(j, i);

						//to slow it down!
						turnToggle = !turnToggle;
						if(turnToggle)
							count++;

						// Count is kept in 3 bits, so it can only equal cellSprite.columns when
						// that is 8 or less.
						if(count == cellSprite.columns){
							// The miss animation ends as a plain filled cell, and the cursor jumps
							// to it; the old cursor cell is redrawn.
							setFilled(j, i, 1);
							setKind(j, i, 0);
							if(selected == null)
								selected = new Point(j, i);
							else{
								int tmpX = selected.x;
								int tmpY = selected.y;
								selected.x = j;
								selected.y = i;
								GameScreen.markDirty(this, tmpX, tmpY);
							}
							cursorBlink = 0;
							GameScreen.markDirty(this, j, i);
						}else{
							setCount(j, i, count);
							GameScreen.markDirty(this, j, i);
						}
						break;
					}
					case 3:		//hit shot
					{
						int count = getCount(j, i);

						//to slow it down!
						turnToggle = !turnToggle;
						if(turnToggle)
							count++;

						if(count == cellSprite.columns){
							// A finished hit turns into the looping kind 1 animation, restarting
							// from frame 0.
							setFilled(j, i, 1);
							setKind(j, i, 1);
							setCount(j, i, 0);
							GameScreen.markDirty(this, j, i);
						}else{
							setCount(j, i, count);
							GameScreen.markDirty(this, j, i);
						}
						break;
					}
				}
			}
		}
	}

	/**
	* fills the board with pieces for the given mode
	*/
	public final void generate(int type){
		// Type 0 places one piece of 4, two of 3, three of 2 and four of 1. Type 1 leaves the
		// board empty. Any exception is swallowed and keeps whatever was already placed.
		try{
			switch(type){
				case 0:{
					int pX = 0;
					int pY = 0;
					int variance = 0;
					// A 1 builds vertical frames. The ranges keep the far end of the piece no
					// later than row or column 9.
					if(DataUtil.nextBits(1) == 1){
						pX = DataUtil.randomInRange(4, 9);
						pY = DataUtil.randomInRange(3, 6);
						variance = 1;
						// In BattleState.state 1, bit 0 is left clear so the pieces are drawn.
						// Otherwise it is set, and the pieces stay hidden until restoreCell or
						// resetStates clears it.
						if(BattleState.state == 1)
							buildPiece(0, 4, variance);
						else
							buildPiece(1, 4, variance);
					}else{
						pX = DataUtil.randomInRange(3, 6);
						pY = DataUtil.randomInRange(4, 9);
						variance = 0;
						if(BattleState.state == 1)
							buildPiece(0, 4, variance);
						else
							buildPiece(1, 4, variance);
					}

					// The first piece goes onto an empty board and is not retried.
					place(pX, pY);

					for(int i = 1; i <= 2; i++){
						if(DataUtil.nextBits(1) == 1){
							// New positions are drawn until place succeeds.
							do{
								pX = DataUtil.randomInRange(4, 9);
								pY = DataUtil.randomInRange(3, 7);
								variance = 1;
								if(BattleState.state == 1)
									buildPiece(0, 3, variance);
								else
									buildPiece(1, 3, variance);
							}while(!place(pX, pY));
						}else{
							do{
								pX = DataUtil.randomInRange(3, 7);
								pY = DataUtil.randomInRange(4, 9);
								variance = 0;
								if(BattleState.state == 1)
									buildPiece(0, 3, variance);
								else
									buildPiece(1, 3, variance);
							}while(!place(pX, pY));
						}
					}

					for(int i = 1; i <= 3; i++){
						if(DataUtil.nextBits(1) == 1){
							do{
								pX = DataUtil.randomInRange(4, 8);
								pY = DataUtil.randomInRange(4, 9);
								variance = 1;
								if(BattleState.state == 1)
									buildPiece(0, 2, variance);
								else
									buildPiece(1, 2, variance);
							}while(!place(pX, pY));
						}else{
							do{
								pX = DataUtil.randomInRange(4, 9);
								pY = DataUtil.randomInRange(4, 8);
								variance = 0;
								if(BattleState.state == 1)
									buildPiece(0, 2, variance);
								else
									buildPiece(1, 2, variance);
							}while(!place(pX, pY));
						}
					}

					for(int i = 1; i <= 4; i++){
						do{
							pX = DataUtil.randomInRange(4, 9);
							pY = DataUtil.randomInRange(4, 9);
							variance = -1;
							if(BattleState.state == 1)
								buildPiece(0, 1, variance);
							else
								buildPiece(1, 1, variance);
						}while(!place(pX, pY));
					}

					break;
				}
				case 1:{
					break;
				}
			}
		}catch(Exception e){
		}
	}

	/**
	* create the background image
	*/
	private void createBackground(){
		try{
			// The grid is drawn at (7,21), which is cellX(0), cellY(0).
			image = Image.createImage(163, 163);
			graphics = image.getGraphics();
			graphics.setClip(0, 0, 163, 163);
			graphics.setColor(0xB4B4B4);
			graphics.fillRect(0, 0, 163, 163);
			cellSprite.setState(0);
			cellSprite.setFrame(0);
			for(int i = 10 - 1; i >= 0; i--){
				for(int j = 10 - 1; j >= 0; j--){
					cellSprite.draw(graphics, j * 16, i * 16);
				}
			}
		}catch(Exception e){
		}
	}

	/**
	* resets the whole board for use again
	*/
	public final void clear(){
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				cells[i][j] = 0;
			}
		}
	}

	/**
	* builds one piece of a particular orientation
	*/
	private void buildPiece(int variance, int length, int orientation){
		// The first argument goes into bit 0, where 1 hides the piece. The third picks horizontal
		// (0) or vertical (1) frames.
		pieceBits = new int[4];

		//the initial bits
		for(int i = 0; i < length; i++){
			pieceBits[i] = pieceBits[i] | variance & 0x1;	//orientation
			pieceBits[i] = pieceBits[i] | length << 1 & 0xE; //length
		}

		//state bits for each length
		switch(length){
			case 4:{
				switch(orientation){
					case 0:{
						// Worked frames: length 4 gives 0,1,1,2 or 5,4,4,3; length 3 gives 0,1,2
						// or 5,4,3; length 2 gives 0,2 or 5,3; length 1 gives 6.
						for(int i = 0; i < length / 2; i++){
							pieceBits[i] = pieceBits[i] | i << 4 & 0x70; //state
						}
						for(int i = length / 2; i < length; i++){
							pieceBits[i] = pieceBits[i] | (i - 1) << 4 & 0x70; //state
						}
						break;
					}
					case 1:{
						for(int i = 0; i < length / 2; i++){
							pieceBits[i] = pieceBits[i] | (5 - i) << 4 & 0x70; //state
						}
						for(int i = length / 2; i < length; i++){
							pieceBits[i] = pieceBits[i] | (5 - i + 1) << 4 & 0x70; //state
						}
						break;
					}
				}
				break;
			}
			case 3:{
				switch(orientation){
					case 0:{
						for(int i = 0; i < length; i++){
							pieceBits[i] = pieceBits[i] | i << 4 & 0x70; //state
						}
						break;
					}
					case 1:{
						for(int i = 0; i < length; i++){
							pieceBits[i] = pieceBits[i] | (5 - i) << 4 & 0x70; //state
						}
						break;
					}
				}
				break;
			}
			case 2:{
				pieceBits[0] = pieceBits[0] | ((orientation == 0) ? 0 : 5 << 4); //state
				pieceBits[1] = pieceBits[1] | ((orientation == 0) ? 2 << 4 : 3 << 4); //state
				break;
			}
			case 1:{
				pieceBits[0] = pieceBits[0] | 0x60; //state
				break;
			}
		}
	}

	/**
	* determines if a cell is a part of an existing ship
	*/
	private boolean isLinked(int x, int y){
		// True only when the cell belongs to a ship whose cells are all filled. The walk finds the
		// start segment (frame 0, or frame 5 when vertical).
		int tmpX, tmpY;
		int length;
		if((length = getLength(x, y)) == 0)
			return false;
		if(isFilled(x, y) != 1)
			return false;
		if(length == 1)
			return true;

		if((getState(x, y) >= 0 && getState(x, y) <= 2)){
			for(tmpX = x; ((getState(tmpX, y) != 0) && (tmpX > 0)); tmpX--);
			for(int i = tmpX; i < tmpX + length; i++){
				if(isFilled(i, y) != 1)
					return false;
			}
			return true;
		}
		else{
			for(tmpY = y; ((getState(x, tmpY) != 5) && (tmpY > 0)); tmpY--);
			for(int i = tmpY; i < tmpY + length; i++){
				if(isFilled(x, i) != 1)
					return false;
			}
			return true;
		}
	}

	/**
	* determine if this cell allows a placed piece
	* @param x the x cell
	* @param y the y cell
	*/
	public final boolean canPlace(int x, int y, boolean smart){
		boolean isAllowed = true;

		// A cell can be shot if it is on the board and is neither filled nor marked.
		if(x < 0 || x > 9 || y < 0 || y > 9)
			isAllowed = false;
		else if(isFilled(x, y) == 1 || isMarked(x, y) == 1)
			isAllowed = false;
		else if(smart && BattleState.gameMode == 0)	//use smart placement for player?
		{
			// Smart mode also refuses any of the eight neighbours of a fully hit ship.
			if((x > 0 && isLinked(x - 1, y)))
				isAllowed = false;
			else if((x > 0 && y > 0 && isLinked(x - 1, y - 1)))
				isAllowed = false;
			else if((y > 0 && isLinked(x, y - 1)))
				isAllowed = false;
			else if((x < 9 && y > 0 && isLinked(x + 1, y - 1)))
				isAllowed = false;
			else if((x < 9 && isLinked(x + 1, y)))
				isAllowed = false;
			else if((x < 9 && y < 9 && isLinked(x + 1, y + 1)))
				isAllowed = false;
			else if((y < 9 && isLinked(x, y + 1)))
				isAllowed = false;
			else if((x > 0 && y < 9 && isLinked(x - 1, y + 1)))
				isAllowed = false;
		}
		return isAllowed;
	}

	/**
	* clear the selected cell cursor
	*/
	public final void clearSelected(){
		if(selected != null){
			int tmpX = selected.x;
			int tmpY = selected.y;
			selected = null;
			GameScreen.markDirty(this, tmpX, tmpY);
		}
	}

	/**
	* restores the state of one cell only
	* @return 0 for a miss or an invalid cell, 1 for a hit, 2 when the whole piece is hit
	*/
	public final int restoreCell(byte[] buffer){
		// Buffer layout: x, y, then the cell as four little-endian bytes.
		int x = buffer[0];
		int y = buffer[1];
		if(x < 0 || x > 9 || y < 0 || y > 9)
			return 0;
		cells[y][x] = (((int)buffer[2] & 0xff) | (((int)buffer[3] & 0xff) << 8) |
			(((int)buffer[4] & 0xff) << 16) | (((int)buffer[5] & 0xff) << 24));

		int length;
		if((length = getLength(x, y)) == 0){
			//this is a missed hit
			setFilled(x, y, 1);
			setKind(x, y, 2);
			setCount(x, y, 0);
		}else{
			setFilled(x, y, 1);
			setKind(x, y, 3);
			setCount(x, y, 0);
			setFlagged(x, y, 1);

			//if this is a one-sized piece than this is just easy
			if(length == 1){
				// A single cell is sunk at once; clearing bit 0 reveals it.
				setOrientation(x, y, 0);
				return 2;
			}

			int tmpX, tmpY;
			//if every part is hit, apply state changes
			if((getState(x, y) >= 0 && getState(x, y) <= 2)){
				for(tmpX = x; (getState(tmpX, y) != 0) && (tmpX > 0); tmpX--);
				for(int i = tmpX; i < tmpX + length; i++){
					if(isFilled(i, y) != 1)
						return 1;
				}
				// Every segment is filled, so bit 0 is cleared along the whole ship to reveal it.
				for(int i = tmpX; i < tmpX + length; i++)
					setOrientation(i, y, 0);
			}else{
				tmpY = y;
				//the search upwards is limited to the piece length
				for(int i = 0; (getState(x, tmpY) != 5) && (tmpY > 0) && i < length - 1; i++, tmpY--);
				for(int i = tmpY; i < tmpY + length; i++){
					if(isFilled(x, i) != 1)
						return 1;
				}
				for(int i = tmpY; i < tmpY + length; i++)
					setOrientation(x, i, 0);
			}
			return 2;
		}
		return 0;
	}

	/**
	* remove element from given point
	*/
	public final Point pickUp(int x, int y){
		try{
			Point found = null;
			//reset
			if(pieceBits == null){
				pieceBits = new int[4];
			}
			// The array is zeroed so that segments from a longer piece held earlier do not remain.
			int length = getLength(x, y);
			for(int i = 0; i < pieceBits.length; i++)
				pieceBits[i] = 0;
			if(length == 0)
				return null;

			switch(length){
				case 1:
					pieceBits[0] = cells[y][x];
					cells[y][x] = 0;
					found = new Point(x, y);
					GameScreen.markDirty(this, x, y);
					break;
				case 4:
				case 3:
				case 2:
				{
					int tmpX, tmpY;
					if((getState(x, y) >= 0 && getState(x, y) <= 2)){
						//finds the starting piece of this ship
						for(tmpX = x; (getState(tmpX, y) != 0); tmpX--);
						// The returned point is the ship's start, not the cell that was touched.
						found = new Point(tmpX, y);

						for(int i = 0; i < length; i++){
							pieceBits[i] = cells[y][tmpX + i];
							cells[y][tmpX + i] = 0;
							GameScreen.markDirty(this, tmpX + i, y);
						}
					}else{
						//finds the starting piece of this ship
						for(tmpY = y; (getState(x, tmpY) != 5); tmpY--);
						found = new Point(x, tmpY);

						for(int i = 0; i < length; i++){
							pieceBits[i] = cells[tmpY + i][x];
							cells[tmpY + i][x] = 0;
							GameScreen.markDirty(this, x, tmpY + i);
						}
					}
					break;
				}
			}
			return found;
		}catch(Exception e){
		}
		return null;
	}

	/**
	* slide the last piece held
	*/
	public final Point slide(int x, int y){
		if(pieceBits != null){
			Point found = new Point(x, y);
			//turn a horizontal piece vertical
			if(((pieceBits[0] & 0x70) >> 4) == 0){
				int length = (pieceBits[0] & 0xE) >> 1;
				for(int i = 0; i < length; i++){
					switch((pieceBits[i] & 0x70) >> 4){
						case 0:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (5 << 4);
							break;
						case 1:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (4 << 4);
							break;
						case 2:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (3 << 4);
							break;
					}
				}
				// This pivots on the second segment. For example, horizontal length 3 at (2,5)
				// becomes vertical at (3,4), covering (3,4),(3,5),(3,6). The result is clamped to
				// 0..9.
				if(length > 2){
					found.y = y - 1;
					found.x = x + 1;

					if(found.x < 0)
						found.x = 0;
					if(found.y < 0)
						found.y = 0;
					if(found.x >= 10)
						found.x = 9;
					if(found.y >= 10)
						found.y = 9;
				}
			}
			//turn a vertical piece horizontal
			else if((pieceBits[0] & 0x70) >> 4 == 5){
				int length = (pieceBits[0] & 0xE) >> 1;
				for(int i = 0; i < length; i++){
					switch((pieceBits[i] & 0x70) >> 4){
						case 3:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (2 << 4);
							break;
						case 4:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (1 << 4);
							break;
						case 5:
							pieceBits[i] = pieceBits[i] & ~(0x70);
							pieceBits[i] = pieceBits[i] | (0 << 4);
							break;
					}
				}
				if(length > 2){
					found.y = y + 1;
					found.x = x - 1;

					if(found.x < 0)
						found.x = 0;
					if(found.y < 0)
						found.y = 0;
					if(found.x >= 10)
						found.x = 9;
					if(found.y >= 10)
						found.y = 9;
				}
			}
			return found;
		}
		return null;
	}

	/**
	* checks to see if there is enough space for the current piece, if placed at the given cell
	*/
	public final boolean fits(int x, int y){
		int startX = 0;
		int startY = 0;
		int endX = 0;
		int endY = 0;

		// A held piece is required.
		int length = (pieceBits[0] & 0xE) >> 1; //length
		if(((pieceBits[0] & 0x70) >> 4) == 0){
			if((x + length - 1) >= 10)
				return false;

			// Mode 0 also demands a one-cell margin. For example, horizontal length 3 at (0,0)
			// checks x 0..3, y 0..1. Mode 1 checks only the piece's own cells.
			switch(BattleState.gameMode){
				case 0:{
					startX = x - 1;
					startY = y - 1;
					endX = x + length - 1 + 1;
					endY = y + 1;
					if(startX < 0)
						startX = 0;
					if(startY < 0)
						startY = 0;
					if(endX >= 10)
						endX = 9;
					if(endY >= 10)
						endY = 9;
					break;
				}
				case 1:{
					startX = x;
					endX = x + length - 1;
					startY = y;
					endY = y;
					break;
				}
			}
		}
		else{
			if((y + length - 1) >= 10)
				return false;

			switch(BattleState.gameMode){
				case 0:{
					startX = x - 1;
					startY = y - 1;
					endX = x + 1;
					endY = y + length - 1 + 1;
					if(startX < 0)
						startX = 0;
					if(startY < 0)
						startY = 0;
					if(endX >= 10)
						endX = 9;
					if(endY >= 10)
						endY = 9;
					break;
				}
				case 1:{
					startX = x;
					endX = x;
					startY = y;
					endY = y + length - 1;
					break;
				}
			}
		}

		//any piece inside the area blocks it
		for(int i = startY; i <= endY; i++){
			for(int j = startX; j <= endX; j++){
				if(getLength(j, i) != 0)
					return false;
			}
		}
		return true;
	}

	/**
	* place the currently held piece at the given cell
	*/
	public final boolean place(int x, int y){
		if(!fits(x, y))
			return false;
		try{
			int startX = 0;
			int startY = 0;
			int endX = 0;
			int endY = 0;

			int length = (pieceBits[0] & 0xE) >> 1; //length
			if(((pieceBits[0] & 0x70) >> 4) == 0){
				startX = x;
				endX = x + length - 1;
				startY = y;
				endY = y;
			}
			else{
				startX = x;
				endX = x;
				startY = y;
				endY = y + length - 1;
			}
			// One of the two ranges is a single cell, so bitIndex walks the segments from start to
			// end.
			int bitIndex = 0;
			for(int i = startX; i <= endX; i++){
				for(int j = startY; j <= endY; j++){
					cells[j][i] = pieceBits[bitIndex++];
					GameScreen.markDirty(this, i, j);
				}
			}
			// After a success nothing is held, so fits, getWidth, getHeight and paintPiece need a
			// new piece first.
			pieceBits = null;
			return true;
		}catch(Exception e){
		}
		return false;
	}

	/**
	* a micro procedure used to take a snapshot of all cells
	*/
	public final byte[] saveState(){
		// Layout: a leading 1, then 100 cells in row order, four little-endian bytes each: 1 + 400
		// = 401.
		byte buffer[] = new byte[401];
		buffer[0] = 1;
		int bufferIndex = 1;
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				for(int k = 0; k <= 24; k+=8){
					buffer[bufferIndex++] = (byte)((cells[i][j] & (0xff << k)) >>> k);
				}
			}
		}
		return buffer;
	}

	/**
	* Reads all the bytes for a set of cells
	* @return the index of the last byte read
	*/
	public final int readCells(byte buffer[], int offset){
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				cells[i][j] = (((int)buffer[offset] & 0xff) | (((int)buffer[offset + 1] & 0xff) << 8) |
					(((int)buffer[offset + 2] & 0xff) << 16) | (((int)buffer[offset + 3] & 0xff) << 24));
				offset += 4;
			}
		}
		// For example, offset 1 reads bytes 1..400 and returns 400.
		return offset - 1;
	}

	/**
	* decrement the ships left
	*/
	public final boolean tick(){
		// True only when the count lands exactly on 0.
		if(--shipsLeft == 0){
			return true;
		}
		return false;
	}

	/**
	* toggle the mark of this cell unless it is flagged
	*/
	public final void toggleFlag(int x, int y){
		int tmp = isMarked(x, y);
		tmp = ((tmp == 0) ? 1 : 0);
		// Flagged (hit) cells keep their mark.
		if(isFlagged(x, y) == 0){
			setMarked(x, y, tmp);
			GameScreen.markDirty(this, x, y);
		}
	}

	/**
	* resets the orientation of all cells
	*/
	public final void resetStates(){
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				setOrientation(j, i, 0);
			}
		}
	}

	/**
	* extract the orientation bit from cells
	*/
	private int getOrientation(int x, int y){
		return cells[y][x] & 1;
	}

	/**
	* extract the length bits from cells
	*/
	private int getLength(int x, int y){
		return (cells[y][x] & 0xE) >> 1;
	}

	private int getState(int x, int y){
		return (cells[y][x] & 0x70) >> 4;
	}

	private int isFilled(int x, int y){
		return (cells[y][x] & 0x80) >> 7;
	}

	private int isFlagged(int x, int y){
		return (cells[y][x] & 0x100) >> 8;
	}

	private int getKind(int x, int y){
		return (cells[y][x] & 0x600) >> 9;
	}

	private int getCount(int x, int y){
		return (cells[y][x] & 0x3800) >> 11;
	}

	private int isMarked(int x, int y){
		return (cells[y][x] & 0x4000) >> 14;
	}

	/**
	* the orientation
	* @return the width of the piece
	*/
	public final int getWidth(){
		int width;
		int length = (pieceBits[0] & 0xE) >> 1;
		if(((pieceBits[0] & 0x70) >> 4) == 0)
			width = length;
		else
			width = 1;
		return width;
	}

	/**
	* the orientation
	* @return oriented height of the piece
	*/
	public final int getHeight(){
		int height;
		int length = (pieceBits[0] & 0xE) >> 1;
		if(((pieceBits[0] & 0x70) >> 4) == 0)
			height = 1;
		else
			height = length;
		return height;
	}

	/**
	* assign the orientation state to the given cell
	*/
	private void setOrientation(int x, int y, int state){
		//only 1 bit to be set
		cells[y][x] = cells[y][x] & ~(1);
		cells[y][x] = cells[y][x] | (state & 0x1);
	}

	private void setFilled(int x, int y, int state){
		//only 1 bit to be set
		cells[y][x] = cells[y][x] & ~(0x80);
		cells[y][x] = cells[y][x] | ((state << 7) & 0x80);
	}

	private void setFlagged(int x, int y, int state){
		//only 1 bit to be set
		cells[y][x] = cells[y][x] & ~(0x100);
		cells[y][x] = cells[y][x] | ((state << 8) & 0x100);
	}

	private void setKind(int x, int y, int state){
		cells[y][x] = cells[y][x] & ~(0x600);
		cells[y][x] = cells[y][x] | ((state << 9) & 0x600);
	}

	private void setCount(int x, int y, int state){
		cells[y][x] = cells[y][x] & ~(0x3800);
		cells[y][x] = cells[y][x] | ((state << 11) & 0x3800);
	}

	private void setMarked(int x, int y, int state){
		//only 1 bit to be set
		cells[y][x] = cells[y][x] & ~(0x4000);
		cells[y][x] = cells[y][x] | ((state << 14) & 0x4000);
	}

	/**
	* cell location to position
	*/
	public static int cellX(int cell){
		// For example, cell 0 gives 7 and cell 9 gives 151.
		return 8 + cell * 16 - 1;
	}

	public static int cellY(int cell){
		return 22 + cell * 16 - 1;
	}

	/**
	* position to cell location
	*/
	public static int columnAt(int x){
		// For example, x = 40 gives 2. Positions left of the grid give at most 0 and are clamped.
		int nx = ((x - 8) / 16);
		if(nx < 0)
			nx = 0;
		if(nx >= 10)
			nx = 9;
		return nx;
	}

	public static int rowAt(int y){
		int ny = ((y - 22) / 16);
		if(ny < 0)
			ny = 0;
		if(ny >= 10)
			ny = 9;
		return ny;
	}

	/**
	* free circular links
	*/
	public final void release(){
		graphics = null;
		image = null;
		cellSprite = null;
		pieceSprite = null;
		cells = null;
		pieceBits = null;
		dirtyCells = null;
		selected = null;
		// The font is static, so every board loses it; paint skips the name until a constructor
		// loads it again.
		font = null;
	}

	/**
	* paint an individual cell and surrounding area
	*/
	public final void paintCell(Graphics g, int i, int j){
		if(g == null)
			return;
		int extraWidth = 0;
		int extraHeight = 0;

		int x = cellX(i);
		int y = cellY(j);

		// The last column and row widen the clip by one pixel so the closing grid line is
		// repainted.
		if(i == 9)
			extraWidth = 1;
		if(j == 9)
			extraHeight = 1;
		g.setClip(x, y, 16 + extraWidth, 16 + extraHeight);

		//blank the area
		g.drawImage(image, 7, 21, Graphics.TOP | Graphics.LEFT);

		//draw that individual part
		if(getOrientation(i, j) != 1 && getLength(i, j) != 0){
			int state;
			// Vertical frames are clipped one pixel further right.
			if((state = getState(i, j)) > 2){
				g.setClip(x + 1, y, 16, 16);
			}else{
				g.setClip(x, y, 16, 16);
			}
			pieceSprite.setFrame(state);
			pieceSprite.draw(g, x, y);
		}

		// Frame 1 marks a filled empty cell (a miss) or a marked cell.
		if(isFilled(i, j) == 1 && getLength(i, j) == 0 || isMarked(i, j) == 1){
			cellSprite.setState(0);
			cellSprite.setFrame(1);
			cellSprite.draw(g, x, y);
		}

		switch(getKind(i, j)){
			case 0:
				break;
			case 1: //mine
			{
				cellSprite.setState(1);
				int count = getCount(i, j);
				cellSprite.setFrame(count);
				cellSprite.draw(g, x, y);
				break;
			}
			case 2: //missed shot
			{
				cellSprite.setState(2);
				int count = getCount(i, j);
				cellSprite.setFrame(count);
				cellSprite.draw(g, x, y);
				break;
			}
			case 3: //hit shot
			{
				cellSprite.setState(3);
				int count = getCount(i, j);
				cellSprite.setFrame(count);
				cellSprite.draw(g, x, y);
				break;
			}
		}

		// The cursor is drawn inside a 15x15 clip inset by one pixel, over everything drawn before
		// it.
		if(selected != null && selected.x == i && selected.y == j){
			g.setClip(x + 1, y + 1, 15, 15);
			cellSprite.setState(0);
			if(cursorBlink < 5)
				cellSprite.setFrame(0);
			else
				cellSprite.setFrame(1);
			cellSprite.draw(g, x, y);
		}

		if(Board.shotX > -1 && Board.shotX == i && Board.shotY == j){
			cellSprite.setState(0);
			if(Board.shotBlink < 5)
				cellSprite.setFrame(4);
			else
				cellSprite.setFrame(0);
			cellSprite.draw(g, x, y);
		}
	}

	/**
	* draws the whole grid
	*/
	public final void paint(Graphics g){
		g.setClip(8, 22, 161, 161);

		g.drawImage(image, 7, 21, Graphics.TOP | Graphics.LEFT);

		//draw each cell
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 10; j++){
				// paintCell takes the column first, then the row.
				paintCell(g, j, i);
			}
		}

		//draw the board name
		if(font != null){
			g.setClip(8, 5, 71, 11);
			g.drawImage(GameScreen.backgroundImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);
			font.drawText(g,
				8 + DataUtil.averageDistance(font.textWidth(name), 71),
				5, name);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	/**
	* draw a recently picked up piece on screen
	*/
	public final void paintPiece(Graphics g, int x, int y){
		int length = (pieceBits[0] & 0xE) >> 1; //length
		g.setColor(color);

		//is horizontal?
		if(((pieceBits[0] & 0x70) >> 4) == 0){

			//draw each segment
			for(int i = 0; i < length; i++){
				pieceSprite.setFrame((pieceBits[i] & 0x70) >> 4);
				// Clipping to the board, then to the segment, cuts off any part of the piece past
				// the grid edge.
				g.setClip(cellX(0), cellY(0), 161, 161);
				g.clipRect(x + 16 * i, y, 16, 16);
				pieceSprite.draw(g, x + 16 * i, y);
				g.setClip(cellX(0), cellY(0), 161, 161);
			}

			//draw borders
			g.drawRect(x + 1, y + 1, 16 * length - 2, 14);
		}else{
			for(int i = 0; i < length; i++){
				pieceSprite.setFrame((pieceBits[i] & 0x70) >> 4);
				g.setClip(cellX(0), cellY(0), 161, 161);
				g.clipRect(x + 1, y + 16 * i, 16, 16);
				pieceSprite.draw(g, x, y + 16 * i);
				g.setClip(cellX(0), cellY(0), 161, 161);
			}

			//draw borders
			g.drawRect(x + 1, y + 1, 14, 16 * length - 2);
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
}
