import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;

import toxi.math.ExponentialInterpolation;
import toxi.math.ScaleMap;

public class LifeSequencer extends PApplet {

	OscP5 oscP5;

	NetAddress myRemoteLocation;

	int incomingPort = 8802;
	int outgoingPort = 8803;

	Engine lifeSequencer;
	Cell[][] grid;
	Sequencer sequencer;

	// Physical controls
	/**
	 * These fields help us get the abstract differences we need for the rotation
	 * and movement of the falling piece
	 */
	float analogRotationPreviousDirection = midOSC;
	float analogPieceMovePreviousDirection = midOSC;

	public void setup() {
		initialize();
	}

	public void initialize() {

		// Initialize; a round restart keeps the listener already on the port
		if (oscP5 == null)
			oscP5 = new OscP5(this, incomingPort);
		myRemoteLocation = new NetAddress("127.0.0.1", outgoingPort);

		int cellSize = 16;
		// 16 * 9 + 1 = 145 by 16 * 33 + 1 = 529; the extra pixel leaves room for the last right
		// and bottom stroke.
		size(cellSize * COLS + 1, cellSize * ROWS + 1);

		lifeSequencer = new Engine();

		// Cells are indexed [column][row], matching the board arrays.
		grid = new Cell[COLS][ROWS];

		for (int i = 0; i < COLS; i++) {
			for (int j = 0; j < ROWS; j++) {

				// For every cell
				grid[i][j] = new Cell(i * cellSize, j * cellSize, cellSize,
						cellSize);
			}
		}

		sequencer = new Sequencer(lifeSequencer.getBoard());

		this.fallSpeedMap.setMapFunction(new ExponentialInterpolation(5.0f));
		this.conwaySpeedMap.setMapFunction(new ExponentialInterpolation(5.0f));

		// Indicate that the game is starting
		OscMessage message = new OscMessage("/" + this.lifeSequencer.name
				+ "/GameInitialized");
		message.add(1.0f);
		oscP5.send(message, myRemoteLocation);
	}

	public synchronized void draw() {
		// Taken before run(); if Conway replaces the board's array this frame, the cells drawn are
		// the previous generation.
		Block[][] blockGrid = lifeSequencer.board.getBlockGrid();

		lifeSequencer.run();

		if (lifeSequencer.isRoundOver()) {
			delay(200);
			// Stop our Sequencer Thread
			sequencer.sequencerEngine.killThisThread();
			initialize();

		}

		// Draw the cells
		for (int i = 0; i < COLS; i++) {
			for (int j = 0; j < ROWS; j++) {

				Block thisBlock = blockGrid[i][j];
				if (thisBlock != null) {
					// If a block is present, we fill with the color
					fill(blockAndTriggerColorHelper(thisBlock, i));
					grid[i][j].display();
				} else {

					// If not, it's empty
					grid[i][j].displayEmpty();
				}

			}
		}

		// Draw the blocks in the current falling piece

		Block[] thisFallingPiecesBlocks = lifeSequencer.board.fallingPiece
				.getPieceBlocks();

		for (int p = 0; p < thisFallingPiecesBlocks.length; p++) {
			fill(blockAndTriggerColorHelper(thisFallingPiecesBlocks[p], -1));
			grid[thisFallingPiecesBlocks[p].x][thisFallingPiecesBlocks[p].y]
					.display();
		}
	}
	
	public int blockAndTriggerColorHelper (Block b, int column){
		int strobeColor = 0;
		int thisColor = this.matchColorName(b.getColor());

		if (b.hasATrigger()) {
			// The falling piece is drawn with column -1, which never equals a step (steps are
			// never negative), so its trigger block is always dimmed and never strobes.
			if (this.sequencer.sequencerEngine.getCurrentStep() == column) {
				// Truncating random(0, 2) gives 0 or 1, so the current-step strobe is either black
				// or white.
				strobeColor = PApplet.parseInt(random(0f, 2f));
				
				if (strobeColor == 1){
				strobeColor = 255;
				}
				
				thisColor = color(strobeColor);
			} else {
				// Dims a trigger block by masking each channel with 0xD7; RED (242, 42, 42)
				// becomes (210, 2, 2), and 255 becomes 215.
				thisColor = color((thisColor >> 16) & 0xD7,
						(thisColor >> 8) & 0xD7, (thisColor) & 0xD7);
			}

		}

		return thisColor;
		
	}

	public int matchColorName(String name) {
		int color = 0;

		if (name.equals("GREEN"))
			color = color(58, 196, 0);
		else if (name.equals("WHITE"))
			color = color(255, 255, 255);
		else if (name.equals("RED"))
			color = color(242, 42, 42);
		else if (name.equals("YELLOW"))
			color = color(246, 255, 121);
		else if (name.equals("BLUE"))
			color = color(67, 181, 255);
		else if (name.equals("PINK"))
			color = color(255, 173, 195);
		else if (name.equals("ORANGE"))
			color = color(255, 187, 103);
		else if (name.equals("LIFE"))
			color = color(0, 0, 0);
		else
			color = color(0, 0, 0);

		return color;
	}

	/**
	 * The engine's thread starts as soon as this is built; stop it with
	 * sequencerEngine.killThisThread().
	 */
	class Sequencer {
		Thread thread;
		SequencerEngine sequencerEngine;

		Sequencer(Board b) {
			this.sequencerEngine = new SequencerEngine(b);
			this.thread = new Thread(this.sequencerEngine);
			this.thread.start();
			this.sequencerEngine.setThread(thread);
		}

	}

	/**
	 * Runs on its own thread: each pass sleeps one step length, advances, then sends the trigger
	 * rows of the current column.
	 */
	class SequencerEngine implements Runnable {
		Board board;
		boolean isActivated = true;
		int offset = 1;
		/**
		 * 9 - 1 - 1 = 7, so the automatic steps run 0..7 and wrap; column 8 is never a step.
		 */
		int numberOfSteps = COLS - 1 - offset;
		int lowestStep = 0;
		int highestStep = numberOfSteps;
		int currentStep = lowestStep;
		int timeLastUpdated = millis();
		int howLongEachStepLasts = initialSequencerStepLength;
		Thread ownThread;

		volatile boolean killThisThread = false;

		SequencerEngine(Board b) {
			this.board = b;
		}

		public synchronized void advanceStep() {

			if (currentStep < highestStep) {
				currentStep++;
			} else {
				currentStep = lowestStep;
			}

			// Send out OSC
			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ "/SequencerAdvancedAStep");
			message.add(1.0f);
			oscP5.send(message, myRemoteLocation);

		}

		@Override
		public void run() {
			// The kill flag is only seen between steps, so after killThisThread() one more sleep,
			// advance and send can still happen.
			while (!killThisThread) {

				if (isActivated) {
					// Sleep for our step time
					try {
						Thread.sleep(howLongEachStepLasts);
					} catch (InterruptedException e) {
						println(e);
					}
					// Advance
					this.advanceStep();

					// Send out messsages for each row at the current step
					this.sendMessages(board.getBlockGrid());
				}
			}
		}

		// Synchronized sets
		public synchronized void setLowestStep(int s) {
			// The lowest step can't pass the highest, and the current step is pulled up so it
			// never sits below the range.
			lowestStep = (constrain(s, 0, highestStep));

			// Dealing with our lowest step changing, it could impact the current
			// step
			if (currentStep < lowestStep) {
				currentStep = lowestStep;
			}
		}

		public synchronized void setHighestStep(int s) {
			highestStep = constrain(s, lowestStep, ROWS);

			// Updating the current step again
			if (currentStep > highestStep) {
				// A current step past the new top wraps to lowestStep, as advanceStep does.
				currentStep = lowestStep;
			}
		}

		public synchronized void externallyAdvanceAStep() {
			this.advanceStep();
		}

		public synchronized void stopSequencer() {
			isActivated = false;
		}

		// Synchronized get methods
		public synchronized int getNumberOfSteps() {
			return numberOfSteps;
		}

		public synchronized int getCurrentStep() {
			return currentStep;
		}

		public synchronized int getLowestStep() {
			return lowestStep;
		}

		public synchronized int getHighestStep() {
			return highestStep;
		}

		public synchronized void setLengthOfEachStep(int l) {
			this.howLongEachStepLasts = l;
		}

		public synchronized int getLengthOfEachStep() {
			return this.howLongEachStepLasts;
		}

		public synchronized int getLengthOfFullSequence() {
			return (howLongEachStepLasts * (highestStep - lowestStep + 1));
		}

		public void setThread(Thread t) {
			ownThread = t;
		}

		public synchronized void killThisThread() {
			killThisThread = true;
		}

		public void sendMessages(Block[][] bgrid) {

			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ "/SequencerValue");

			// Only send this if there is a trigger in this column
			Boolean isATriggerInThisColumn = false;
			// For every row, in the current column
			for (int r = 0; r <= ROWS - 1; r++) {
				Block thisBlock = bgrid[currentStep][r];

				if (thisBlock != null) {
					if (thisBlock.getTrigger() != null) {
						isATriggerInThisColumn = true;
						// Send out the block's row as a normalized value
						message.add(PApplet.map(thisBlock.y, 0f, ROWS, 1f, 0f));
					}
				}
			}

			if (isATriggerInThisColumn) {
				oscP5.send(message, myRemoteLocation);
			}

		}

	}

	class Cell {
		float x, y;
		float w, h;
		boolean strokeEmpty = true;
		boolean strokeBlocks = true;
		boolean theWallsAreBreathing = true;
		int strokeColor = 0;

		Cell(float x_, float y_, float w_, float h_) {
			lastClocked = millis();
			x = x_;
			y = y_;
			w = w_;
			h = h_;
		}

		public void display() {

			if (this.theWallsAreBreathing) {
				// Run method to alter stroke
				this.whenTheWallsBend();
			}

			if (strokeBlocks) {
				stroke(0);
			} else {
				noStroke();
			}

			rect(x, y, w, h);
		}

		int colorFloor = 200;
		int colorCeiling = 245;
		int strobeColor = colorCeiling;
		int lastClocked;

		public void displayEmpty() {
			// Here we might have presets for
			// strobe color, stroke color, fill color

			this.presetsForEmpty(cellFillPresetNumber);

			// Each cell's strobe value climbs by one per draw, from 200 to 244, then wraps to 200.
			strobeColor++;
			if (strobeColor >= colorCeiling) {
				strobeColor = colorFloor;
			}

			if (strokeEmpty) {
				stroke(this.strokeColor);
			} else {
				noStroke();
			}

			rect(x, y, w, h);
		}

		public void presetsForEmpty(int preset) {

			switch (preset) {

			case (0):
				strokeEmpty = false;

				break;
			case (1):
				strokeEmpty = false;

				fill(strobeColor,
						PApplet.parseInt(random(colorFloor, colorCeiling)),
						PApplet.parseInt(random(colorFloor, colorCeiling)));
				break;

			case (2):
				strokeEmpty = false;

				fill(PApplet.parseInt(random(colorFloor, colorCeiling)),
						PApplet.parseInt(random(colorFloor, colorCeiling)),
						PApplet.parseInt(random(colorFloor, colorCeiling)));
				break;
			case (3):
				// mono color steps

				fill(strobeColor, strobeColor + 20, strobeColor + 10);
				break;
			case (4):
				// Monochrome steps

				fill(strobeColor, strobeColor, strobeColor);
				break;
			case (5):
				strokeEmpty = false;

				fill((int) (random(0f, strobeColor)),
						PApplet.parseInt(random(colorFloor, colorCeiling)),
						PApplet.parseInt(random(colorFloor, colorCeiling)));
				break;
			default:

				break;
			}
		}

		public void whenTheWallsBend() {

			// Randomly toggle the stroke around blocks

			int trueOrFalse = PApplet.parseInt(random(0f, 2f));

			if (trueOrFalse == 0) {
				strokeBlocks = false;
			} else {
				strokeBlocks = true;
			}

		}

	}

	class Continuer {
		float previousValue = midOSC;
		float currentValue;

		public int howShouldValueChange(float newValue) {
			this.currentValue = newValue;

			// If increasing, we want positive
			if (this.currentValue > this.previousValue) {
				return 1;
			} else if (this.currentValue < this.previousValue) {
				// If decreasing we want negative
				return -1;
			} else {
				return 0;
			}

		}
	}

	// Board dimensions
	int ROWS = 33;
	int COLS = 9;

	class Engine {
		String name = "LifeSequencer";
		Board board;
		Timer timer;
		boolean gameIsPlaying = true;
		boolean roundIsOver = false;

		// For the controls for now:
		Boolean controlsAreInUse = false;
		String direction = null;

		Engine() {
			timer = new Timer(initialLoopLength);
			board = new Board();
		}

		public void run() {

			if (gameIsPlaying) {

				if (conwayOn) {
					// A delay of 15 means one generation every 15th frame; it must stay at least
					// 1, and SetConwaySpeed keeps it in 1..150.
					if (frameCount % gameOfLifeSpeedDelay == 0) {
						board.conwayGameOfLife();
					}
				}

				// While the pass lasts, held controls move the piece every 5th frame; when it ends
				// the piece drops one row or settles, so loopLength is milliseconds per row.
				if (timer.thisPassStillHasTimeLeft()) {
					if (controlsAreInUse) {
						if (frameCount % 5 == 0) {
							board.movePieceThisDirection(this.direction);
						}
					}
				} else {

					// When blocked, the piece is settled, full rows are cleared and the round-over
					// check runs.
					if (board.fallingPieceCannotMoveDown()) {
						board.engulfPiece();

						board.clearRows();
						this.roundIsOver = board.isRoundOver();

					} else {
						board.movePieceDown();
					}

					timer.updateTimer();

				}

			}
		}

		public void setRoundIsOver(boolean isITrue) {
			roundIsOver = isITrue;
		}

		public Boolean isRoundOver() {
			return roundIsOver;
		}

		public Board getBoard() {
			return board;

		}

	}

	// Board
	class Board {

		Block[][] blocks;
		FourTuple fallingPiece;
		FourTuple nextPiece;

		ArrayList<FourTuple> firstPieces;

		int howManyBlocks = 1;

		Board() {

			firstPieces = new ArrayList<FourTuple>();

			// One of each of the seven shapes. Taking from the end, the first falling piece is 6
			// (L), the next is 5 (S), and 4 down to 0 follow before random pieces start.
			for (int i = 0; i < 7; i++) {
				firstPieces.add(new FourTuple(i));
			}

			fallingPiece = firstPieces.get(firstPieces.size() - 1);
			firstPieces.remove(firstPieces.size() - 1);
			nextPiece = firstPieces.get(firstPieces.size() - 1);
			firstPieces.remove(firstPieces.size() - 1);

			this.blocks = new Block[COLS][ROWS];

		}

		public boolean fallingPieceCannotMoveDown() {
			return this.fallingPiece
					.cannotMoveDown(this.blocks, this.howManyBlocks);
		}

		public void movePieceDown() {
			this.fallingPiece.movePieceDown(howManyBlocks);
		}

		public void engulfPiece() {
			this.fallingPiece.settlePiece(this.blocks);

			if (this.firstPieces.isEmpty()) {
				this.fallingPiece = this.nextPiece;
				this.nextPiece = new FourTuple((int) (random(0f, 7f)));
			} else {
				this.fallingPiece = this.nextPiece;
				this.nextPiece = this.firstPieces.get(firstPieces.size() - 1);
				firstPieces.remove(firstPieces.size() - 1);
				println(this.firstPieces.size() - 1);

			}

		}

		public void getADifferentPiece() {
			this.fallingPiece = this.nextPiece;
			this.nextPiece = new FourTuple((int) (random(0f, 7f)));
		}

		/**
		 * Tests the next piece's blocks at their spawn cells against the settled blocks.
		 */
		public boolean isRoundOver() {
			boolean isOver = false;
			for (int i = 0; i < nextPiece.pieceBlocks.length; i++) {
				isOver = isOver || blocks[nextPiece.pieceBlocks[i].x][nextPiece.pieceBlocks[i].y] != null;
			}
			return isOver;
		}

		public void movePieceThisDirection(String direction) {
			this.fallingPiece.tryToMove(direction, this.howManyBlocks, this);
		}

		public boolean hasBlockAtPosition(int x, int y) {
			if (this.blocks[x][y] != null) {
				return true;
			} else {
				return false;
			}
		}

		public void clearRows() {

			for (int pass = ROWS - 1; pass >= 0; pass--) {

				// Count how many blocks are in this row
				int blocksInThisRow = 0;

				// For every column
				for (int i = 0; i < COLS; i++) {
					if (this.blocks[i][pass] != null) {
						blocksInThisRow += 1;
					}
				}

				// If this row is full
				if (blocksInThisRow == COLS) {
					// Remove the blocks from this row
					for (int i = 0; i < COLS; i++) {
						this.blocks[i][pass] = null;
					}
					// shift everything above down
					this.shiftBoardDownOneRowStartingAtRow(pass);

					// Check this row again after the shift
					pass += 1;

					// Send out that a row has been cleared
					OscMessage message = new OscMessage("/"
							+ lifeSequencer.name + "/RowCleared");
					message.add(1.0f);
					oscP5.send(message, myRemoteLocation);

				}
			}
		}

		public void shiftBoardDownOneRowStartingAtRow(int row) {
			// Runs upward from the row just above the cleared one, so each destination row r + 1
			// is already empty when it is written; row 0 always ends up empty.
			for (int r = row - 1; r >= 0; r--) {
				// For every column in that row
				for (int c = 0; c < COLS; c++) {

					// It takes the blocks in a row
					if (this.blocks[c][r] != null) {

						// The block's own y is kept in step with its array index.
						this.blocks[c][r].y = this.blocks[c][r].y + 1;
						this.blocks[c][r + 1] = this.blocks[c][r];
						// Then clears the old position
						this.blocks[c][r] = null;
					}

				}
			}
		}

		String currentLifeColor = "LIFE";
		int howManyTriggersConwayHas = 0;

		public void conwayGameOfLife() {

			// Holds the new values until they're all ready to be transferred over
			Block[][] holderGrid = new Block[COLS][ROWS];

			// Order matters because currentLifeColor carries over between cells: a newborn takes
			// the colour of the last survivor visited before it, bottom row first, left to right.
			for (int r = ROWS - 1; r >= 0; r--) {
				// For every row
				for (int c = 0; c < COLS; c++) {

					int howManyNeighborsAreAlive = 0;
					// First, we check if there are any neighbors; cells off the board count as dead
					// Check the up, down, left, right, and 4 diagonals

					// For every neighbor
					if (c < COLS - 1 && r < ROWS - 1 && blocks[c + 1][r + 1] != null)
						howManyNeighborsAreAlive += 1;
					if (c > 0 && r < ROWS - 1 && blocks[c - 1][r + 1] != null)
						howManyNeighborsAreAlive += 1;
					if (c < COLS - 1 && r > 0 && blocks[c + 1][r - 1] != null)
						howManyNeighborsAreAlive += 1;
					if (c > 0 && r > 0 && blocks[c - 1][r - 1] != null)
						howManyNeighborsAreAlive += 1;

					if (r < ROWS - 1 && blocks[c][r + 1] != null)
						howManyNeighborsAreAlive += 1;
					if (r > 0 && blocks[c][r - 1] != null)
						howManyNeighborsAreAlive += 1;
					if (c < COLS - 1 && blocks[c + 1][r] != null)
						howManyNeighborsAreAlive += 1;
					if (c > 0 && blocks[c - 1][r] != null)
						howManyNeighborsAreAlive += 1;

					// If it's alive
					if (blocks[c][r] != null) {
						// Apply the Game of Life Rules

						// Underpopulation: A cell marked as alive with fewer
						// than two live neighbours
						// is marked as dead in the next generation, as if by
						// underpopulation

						// Overpopulation
						// With more than three live neighbours, the cell is
						// marked as dead.

						if (howManyNeighborsAreAlive < 2
								|| howManyNeighborsAreAlive > 3) {
							// Each dying trigger block adds one; this method never lowers the
							// count, and while it is above 0 every birth gets a trigger. Only
							// ToggleConwayRemixer with 0 resets it.
							if (conwayShouldRemix) {
								if (this.blocks[c][r].hasATrigger()) {
									howManyTriggersConwayHas = howManyTriggersConwayHas + 1;
								}
							}
							holderGrid[c][r] = null;
						}

						// Life
						// Any cell marked as alive with two or three live
						// neighbours lives to the next generation.

						if (howManyNeighborsAreAlive == 2
								|| howManyNeighborsAreAlive == 3) {
							holderGrid[c][r] = blocks[c][r];
							currentLifeColor = blocks[c][r].getColor();
						}

					} else { // If it's dead

						// Check Life
						// Reproduction
						// Any marked cell with exactly three marked neighbours
						// is marked to live the next generation

						if (howManyNeighborsAreAlive == 3) {
							holderGrid[c][r] = new Block();
							if (howManyTriggersConwayHas > 0) {
								holderGrid[c][r].setTrigger(new Trigger());
							}

							holderGrid[c][r].setColor(currentLifeColor);
							holderGrid[c][r].setPosition(c, r);

							// With colorEater off, the inherited colour is replaced by LIFE, which
							// draws black.
							if (!colorEater) {
								holderGrid[c][r].setColor("LIFE");
							}
						}
					}

				}
			}

			// Replaces the array rather than filling it, so callers holding the old array keep
			// seeing the previous generation.
			blocks = holderGrid;

		}

		public Block[][] getBlockGrid() {
			return blocks;
		}
	}

	// A falling piece made of four blocks
	class FourTuple {

		String pieceColor;
		Block[] pieceBlocks = new Block[4];
		Block pivotPiece;

		String name;

		FourTuple(int i) {

			for (int q = 0; q < pieceBlocks.length; q++) {
				pieceBlocks[q] = new Block();
			}

			// By default, will always be the first block
			this.pivotPiece = this.pieceBlocks[0];

			this.generateAShape(i);

			// Adding a special trigger to a piece
			int blockKeyPiece = PApplet.parseInt(random(0f, 3f));
			pieceBlocks[blockKeyPiece].setTrigger(new Trigger());

		}

		public void generateAShape(int i) {

			switch (i) {
			case (0):
				// 0 is a LINE
				pieceBlocks[0].setPosition(0, 1);
				pieceBlocks[1].setPosition(0, 0);
				pieceBlocks[2].setPosition(0, 2);
				pieceBlocks[3].setPosition(0, 3);
				pieceColor = "WHITE";
				this.name = "LINE";
				break;
			case (1):
				// 1 is a BLOCK
				pieceBlocks[0].setPosition(0, 0);
				pieceBlocks[1].setPosition(0, 1);
				pieceBlocks[3].setPosition(1, 0);
				pieceBlocks[2].setPosition(1, 1);

				pieceColor = "BLUE";
				this.name = "SQUARE";

				break;
			case (2):
				// 2 is a T
				pieceBlocks[0].setPosition(0, 1);
				pieceBlocks[1].setPosition(1, 1);
				pieceBlocks[2].setPosition(0, 0);
				pieceBlocks[3].setPosition(0, 2);

				pieceColor = "YELLOW";
				this.name = "T";

				break;
			case (3):
				// 3 is a Z
				pieceBlocks[0].setPosition(0, 1);
				pieceBlocks[1].setPosition(1, 1);
				pieceBlocks[2].setPosition(1, 0);
				pieceBlocks[3].setPosition(2, 0);

				pieceColor = "ORANGE";
				this.name = "Z";

				break;
			case (4):
				pieceBlocks[0].setPosition(1, 0);
				pieceBlocks[1].setPosition(0, 0);
				pieceBlocks[2].setPosition(1, 1);
				pieceBlocks[3].setPosition(1, 2);

				pieceColor = "GREEN";
				this.name = "J";

				break;
			case (5):
				pieceBlocks[0].setPosition(1, 0);
				pieceBlocks[1].setPosition(0, 0);
				pieceBlocks[2].setPosition(1, 1);
				pieceBlocks[3].setPosition(2, 1);

				pieceColor = "PINK";
				this.name = "S";

				break;
			case (6):
				pieceBlocks[0].setPosition(0, 0);
				pieceBlocks[1].setPosition(0, 1);
				pieceBlocks[2].setPosition(0, 2);
				pieceBlocks[3].setPosition(1, 0);

				pieceColor = "RED";
				this.name = "L";

				break;
			}

			// Color the blocks and slide them to the middle of the board
			for (int q = 0; q < pieceBlocks.length; q++) {
				pieceBlocks[q].setColor(pieceColor);
				// COLS / 2 is 4, so shapes with x offsets 0..2 spawn in columns 4..6.
				pieceBlocks[q].x = pieceBlocks[q].x + COLS / 2;
			}

		}

		public void tryToMove(String direction, int howMuch, Board b) {

			// Whichever direction this is, we want to check it
			// If it's not possible, then don't move it.

			int xShiftProposal = 0;
			int yShiftProposal = 0;

			// All four blocks are checked first; one blocked cell sends the collision message and
			// returns without moving anything.
			for (int i = 0; i < pieceBlocks.length; i++) {

				// Based on direction, create a rubric to check it.

				if (direction == "LEFT") {
					xShiftProposal = pieceBlocks[i].x - howMuch;
					yShiftProposal = pieceBlocks[i].y;
				} else if (direction == "RIGHT") {
					xShiftProposal = pieceBlocks[i].x + howMuch;
					yShiftProposal = pieceBlocks[i].y;
				} else if (direction == "DOWN") {
					xShiftProposal = pieceBlocks[i].x;
					yShiftProposal = pieceBlocks[i].y + howMuch;
				}

				// Our check: walls and the board's blocks

				if ((xShiftProposal < 0) || (xShiftProposal >= COLS)
						|| (yShiftProposal >= ROWS)
						|| b.hasBlockAtPosition(xShiftProposal, yShiftProposal)) {
					// Send out our collision message
					OscMessage message = new OscMessage("/"
							+ lifeSequencer.name + "/PieceCollidedWithAWall");
					message.add(1.0f);
					oscP5.send(message, myRemoteLocation);
					return;
				}

			}

			// After all these checks, now we can alter the actual positions

			// If we're moving left
			if (direction == "LEFT") {
				// For every block
				for (int i = 0; i < pieceBlocks.length; i++) {

					pieceBlocks[i].setPosition((pieceBlocks[i].x - howMuch),
							pieceBlocks[i].y);

				}
				sendMoveOSCMessage(direction);
				return;
			} else if (direction == "RIGHT") {
				for (int i = 0; i < pieceBlocks.length; i++) {

					pieceBlocks[i].setPosition(pieceBlocks[i].x + howMuch,
							pieceBlocks[i].y);

				}
				sendMoveOSCMessage(direction);
				return;
			}

			else if (direction == "DOWN") {
				for (int i = 0; i < pieceBlocks.length; i++) {

					pieceBlocks[i].setPosition(pieceBlocks[i].x, pieceBlocks[i].y
							+ howMuch);

				}
				sendMoveOSCMessage(direction);
				return;
			}
		}

		// True when the piece is blocked from moving further down
		public boolean cannotMoveDown(Block[][] b, int howMuch) {
			Boolean cannotMove = false;

			for (int i = 0; i < pieceBlocks.length; i++) {

				if (pieceBlocks[i].y + howMuch >= ROWS) {
					cannotMove = true;
				} else if (b[pieceBlocks[i].x][pieceBlocks[i].y + 1] != null) {
					cannotMove = true;
				}
			}

			return cannotMove;

		}

		public void movePieceDown(int howMuch) {
			for (int i = 0; i < pieceBlocks.length; i++) {
				pieceBlocks[i]
						.setPosition(pieceBlocks[i].x, pieceBlocks[i].y + howMuch);
			}

			// Send out that a piece has moved down
			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ "/PieceMovedDown");
			message.add(1.0f);
			oscP5.send(message, myRemoteLocation);

		}

		public void settlePiece(Block[][] boardBlocks) {

			for (int i = 0; i < pieceBlocks.length; i++) {

				int xBlock = pieceBlocks[i].x;
				int yBlock = pieceBlocks[i].y;

				// The piece's own Block objects are stored in the board, not copies.
				boardBlocks[xBlock][yBlock] = pieceBlocks[i];
			}

			// Send out that a piece has been settled
			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ "/PieceSettled");
			message.add(1.0f);
			oscP5.send(message, myRemoteLocation);
		}

		public void tryToRotate(String direction, Board b) {

			// A square doesn't rotate; instead the trigger moves on to a
			// neighbouring block of the square.

			if (this.name.equals("SQUARE")) {
				boolean movedTrigger = false;
				for (int n = 0; n < 4; n++) {

					if (movedTrigger == false) {
						if (this.pieceBlocks[n].hasATrigger()) {

							if (direction.equals("ROTATE_COUNTER_CLOCKWISE")) {
								// Square blocks are set up in the order (0,0), (0,1), (1,1),
								// (1,0), so stepping the index walks around the square;
								// movedTrigger stops the trigger from being carried again once the
								// loop reaches its new index.
								pieceBlocks[(n + 1) % 4].trigger = pieceBlocks[n].trigger;
								pieceBlocks[n].trigger = null;

								movedTrigger = true;
							}

							if (direction.equals("ROTATE_CLOCKWISE")) {
								if (n == 0) {
									pieceBlocks[3].trigger = pieceBlocks[n].trigger;
									pieceBlocks[n].trigger = null;

									movedTrigger = true;
								} else {
									pieceBlocks[n - 1].trigger = pieceBlocks[n].trigger;
									pieceBlocks[n].trigger = null;

									movedTrigger = true;
								}
							}
						}
					}
				}

				sendRotationOSCMessage(direction);
				return;
			}

			// All pieces but the pivot are rotated around it

			int xPrime = 0;
			int yPrime = 0;

			// Every new position is checked before any block moves, so a rotation either fully
			// happens or leaves the piece untouched.
			for (int i = 1; i < pieceBlocks.length; i++) {

				if (direction == "ROTATE_CLOCKWISE") {
					// Clockwise case with pivot (4,1): block (4,0) goes to x = 0 + 4 - 1 = 3, y =
					// 4 + 1 - 4 = 1, giving (3,1).
					xPrime = ((pieceBlocks[i].y + pivotPiece.x) - pivotPiece.y);
					yPrime = ((pivotPiece.x + pivotPiece.y) - pieceBlocks[i].x);
				} else if (direction == "ROTATE_COUNTER_CLOCKWISE") {
					xPrime = ((pivotPiece.x + pivotPiece.y) - pieceBlocks[i].y);
					yPrime = ((pieceBlocks[i].x + pivotPiece.y) - pivotPiece.x);
				}
				// Check if the new values are occupied
				if (xPrime < 0 || xPrime >= COLS || yPrime >= ROWS || yPrime < 0) {
					// Boundaries
					return;
				}

				else if (b.hasBlockAtPosition(xPrime, yPrime)) {
					// Board's Blocks
					return;
				}
			}

			for (int i = 1; i < pieceBlocks.length; i++) {

				int oldX = pieceBlocks[i].x;
				int oldY = pieceBlocks[i].y;

				if (direction == "ROTATE_CLOCKWISE") {

					pieceBlocks[i].x = ((oldY + pivotPiece.x) - pivotPiece.y);
					pieceBlocks[i].y = ((pivotPiece.x + pivotPiece.y) - oldX);

				} else if (direction == "ROTATE_COUNTER_CLOCKWISE") {

					pieceBlocks[i].x = ((pivotPiece.x + pivotPiece.y) - oldY);
					pieceBlocks[i].y = ((oldX + pivotPiece.y) - pivotPiece.x);
				}
			}
			sendRotationOSCMessage(direction);
		}

		public void sendRotationOSCMessage(String direction) {
			String oscDirection;

			if (direction.equals("ROTATE_CLOCKWISE")) {
				oscDirection = "/PieceRotatedClockwise";
			} else {
				oscDirection = "/PieceRotatedCounterClockwise";
			}

			// Send out that a piece rotated
			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ oscDirection);
			message.add(1.0f);

			oscP5.send(message, myRemoteLocation);
		}

		public void sendMoveOSCMessage(String direction) {
			String oscDirection;

			if (direction.equals("LEFT")) {
				oscDirection = "/PieceMovedLeft";
			} else if (direction.equals("RIGHT")) {
				oscDirection = "/PieceMovedRight";
			} else {
				oscDirection = "/PieceMovedDown";
			}

			// Send out that a piece moved
			OscMessage message = new OscMessage("/" + lifeSequencer.name
					+ oscDirection);
			message.add(1.0f);

			oscP5.send(message, myRemoteLocation);
		}

		public Block[] getPieceBlocks() {
			return pieceBlocks;
		}

	}

	class Block {
		int x = 0;
		int y = 0;
		String blockColor;
		Trigger trigger;
		boolean isCurrentStep = false;

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setColor(String color) {
			this.blockColor = color;
		}

		public String getColor() {
			return blockColor;
		}

		public Trigger getTrigger() {
			return trigger;
		}

		public void setTrigger(Trigger t) {
			this.trigger = t;
		}

		public Boolean hasATrigger() {
			if (trigger == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	class Trigger {
		float value = 0f;
	}

	/**
	 * Measures one pass of loopLength milliseconds from the last updateTimer() call.
	 */
	class Timer {

		int gameStarted;
		int loopLength;
		int lastUpdated;

		Timer(int i) {

			this.gameStarted = millis();
			this.lastUpdated = this.gameStarted;

			loopLength = i;

		}

		public int getLoopLength() {
			return this.loopLength;
		}

		public void setLoopLength(int newLength) {
			this.loopLength = newLength;
		}

		public int timeSinceLastUpdated() {
			return (millis() - lastUpdated);
		}

		public boolean thisPassStillHasTimeLeft() {

			if (timeSinceLastUpdated() < loopLength) {
				return true;
			} else {
				return false;
			}
		}

		public void updateTimer() {
			lastUpdated = millis();
		}
	}

	// oscP5 incoming
	static final float lowOSC = 0.0f;
	static final float highOSC = 1.0f;
	static final float midOSC = 0.5f;

	int cellFillPresetNumber = 1;

	public void changeGraphics() {
		// Cycles the presets 0..5 used by presetsForEmpty.
		this.cellFillPresetNumber = (this.cellFillPresetNumber + 1) % 6;

	}

	public synchronized void oscEvent(OscMessage message) {

		String addrpattern = message.addrPattern();
		String[] parts = addrpattern.split("/");

		// The address begins with "/", so parts[0] is empty and parts[1] is the first segment, as
		// in /LifeSequencer/MoveLeft.
		if (parts[1].equals("LifeSequencer")) {

			// Fall speed
			if (parts[2].equals("SetFallSpeed")) {
				float incomingValue = message.get(0).floatValue();
				// 0..1 maps exponentially onto 0..5000 ms per drop row; the top of the range
				// becomes 1000000 ms, which in practice stops the drop.
				int newLoopLength = PApplet.parseInt(constrain(
						(float) fallSpeedMap.getMappedValueFor(incomingValue),
						0f, 5000f));

				if (newLoopLength < 5000) {
					this.lifeSequencer.timer.loopLength = newLoopLength;
				} else {
					this.lifeSequencer.timer.loopLength = 1000000;
				}

				// Saved so the Timer built after a round restart uses the same speed.
				initialLoopLength = this.lifeSequencer.timer.loopLength;
			} else if (parts[2].equals("ToggleConway")) {
				// Toggle Conway's Game of Life
				if (message.get(0).floatValue() == highOSC) {
					conwayOn = true;
				} else {
					conwayOn = false;
				}
			} else if (parts[2].equals("SetConwaySpeed")) {

				float incomingSpeedValue = message.get(0).floatValue();
				if (incomingSpeedValue == lowOSC) {
					conwayOn = false;
				} else {
					conwayOn = true;
					// 1.0 maps to 1 (every frame), 0.5 to 75.5, truncated to 75, and values near 0
					// to about 150.
					this.gameOfLifeSpeedDelay = PApplet.parseInt(constrain(map(
							incomingSpeedValue, lowOSC, highOSC, 150f, 1f), 1f, 150f));
				}
			} else if (parts[2].equals("ToggleConwayColorEater")) {
				float incomingTriggerValue = message.get(0).floatValue();
				// Values strictly between 0 and 1 leave the flag unchanged.
				if (incomingTriggerValue >= highOSC) {
					colorEater = true;
				} else if (incomingTriggerValue <= lowOSC) {
					colorEater = false;
				}

			} else if (parts[2].equals("ToggleConwayRemixer")) {

				float incomingTriggerValue = message.get(0).floatValue();
				if (incomingTriggerValue >= highOSC) {
					conwayShouldRemix = true;
				} else if (incomingTriggerValue <= lowOSC) {
					conwayShouldRemix = false;
					this.lifeSequencer.board.howManyTriggersConwayHas = 0;
				}

			}

			else if (parts[2].equals("RotateCounterClockwise")) {
				// Rotate Counter Clockwise
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToRotate(
							"ROTATE_COUNTER_CLOCKWISE", this.lifeSequencer.board);
				}
			}

			else if (parts[2].equals("RotateCounterClockwise")) {
				// Rotate Counter Clockwise
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToRotate(
							"ROTATE_COUNTER_CLOCKWISE", this.lifeSequencer.board);
				}
			}

			else if (parts[2].equals("RotateClockwise")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToRotate(
							"ROTATE_CLOCKWISE", this.lifeSequencer.board);
				}
			}

			else if (parts[2].equals("MoveRight")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToMove("RIGHT", 1,
							this.lifeSequencer.board);
				}
			}

			else if (parts[2].equals("MoveLeft")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToMove("LEFT", 1,
							this.lifeSequencer.board);
				}
			}

			else if (parts[2].equals("MoveDown")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.fallingPiece.tryToMove("DOWN", 1,
							this.lifeSequencer.board);
				}

			}

			else if (parts[2].equals("EngulfFallingPiece")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.engulfPiece();
				}
			}

			else if (parts[2].equals("ChangeFallingPiece")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.lifeSequencer.board.getADifferentPiece();
				}
			}

			else if (parts[2].equals("ChangeGraphics")) {
				if (message.get(0).floatValue() >= highOSC) {
					this.changeGraphics();
				}
			}

			else if (parts[2].equals("SetSequencerFirstStep")) {
				float incomingValue = constrain(message.get(0).floatValue(),
						lowOSC, highOSC);
				// 0..1 maps onto 0..7 and is truncated, so step 7 is reached only at exactly 1.0;
				// 0.99 gives 6.
				this.sequencer.sequencerEngine.setLowestStep(PApplet
						.parseInt(PApplet.map(incomingValue, lowOSC, highOSC, 0f,
								this.sequencer.sequencerEngine
										.getNumberOfSteps())));

			}

			else if (parts[2].equals("SetSequencerLastStep")) {
				float incomingValue = constrain(message.get(0).floatValue(),
						lowOSC, highOSC);
				this.sequencer.sequencerEngine.setHighestStep(PApplet
						.parseInt(PApplet.map(incomingValue, lowOSC, highOSC, 0f,
								this.sequencer.sequencerEngine
										.getNumberOfSteps())));

			}
			
			else if (parts[2].equals("AdvanceSequencerOneStep")) {
				if (message.get(0).floatValue() >= highOSC){
					
					this.sequencer.sequencerEngine.externallyAdvanceAStep();
				}
				
			}
			
				

			if (parts[2].equals("SetSequencerSpeed")) {

				// 0..1 maps to 2000..1 ms per step; 0.5 gives 1000.5, truncated to 1000. It takes
				// effect from the next sleep.
				int newSequenceLength = PApplet.parseInt(constrain(map(message
						.get(0).floatValue(), lowOSC, highOSC, 2000f, 1f), 1f, 2000f));

				// Kept so the sequencer built after a round restart starts at this step length.
				this.initialSequencerStepLength = newSequenceLength;

				this.sequencer.sequencerEngine
						.setLengthOfEachStep(newSequenceLength);

			}

			// Only the direction of change counts: each message rotates at most once, however far
			// the value moved.
			if (parts[2].equals("RotateViaContinuum")) {
				// Compare the incoming value (0 to 1) with the previous one;
				// the previous value starts at .5, roughly center

				float currentRotationIncomingValue = message.get(0)
						.floatValue();

				// Check if greater
				if (currentRotationIncomingValue > this.analogRotationPreviousDirection) {
					// We rotate counter clockwise

					this.lifeSequencer.board.fallingPiece.tryToRotate(
							"ROTATE_COUNTER_CLOCKWISE", this.lifeSequencer.board);

				}
				// Check if lesser
				else if (currentRotationIncomingValue < this.analogRotationPreviousDirection) {
					// We rotate clockwise
					this.lifeSequencer.board.fallingPiece.tryToRotate(
							"ROTATE_CLOCKWISE", this.lifeSequencer.board);

				}
				// else
				// Do nothing!

				this.analogRotationPreviousDirection = currentRotationIncomingValue;
			}

			// We're updating per OSC message
			if (parts[2].equals("MovePieceViaContinuum")) {
				// Compare the incoming value (0 to 1) with the previous one;
				// the previous value starts at .5, roughly center

				float currentAnalogMovementDirection = message.get(0)
						.floatValue();

				// Check if greater
				if (currentAnalogMovementDirection > this.analogPieceMovePreviousDirection) {
					// We move right

					this.lifeSequencer.board.fallingPiece.tryToMove("RIGHT", 1,
							this.lifeSequencer.board);
				}
				// Check if lesser
				else if (currentAnalogMovementDirection < this.analogPieceMovePreviousDirection) {
					// We move left
					this.lifeSequencer.board.fallingPiece.tryToMove("LEFT", 1,
							this.lifeSequencer.board);
				}
				// else

				// Do nothing!

				this.analogPieceMovePreviousDirection = currentAnalogMovementDirection;

			}

			else if (parts[2].equals("CueOscillatorBlocks")) {
				if (message.get(0).floatValue() >= highOSC) {
					ArrayList<FourTuple> newQueue = new ArrayList<FourTuple>();

					// Reset the queue
					this.lifeSequencer.board.nextPiece = new FourTuple(1);

					newQueue.add(new FourTuple(5));

					this.lifeSequencer.board.firstPieces = newQueue;

				}
			}

			else if (parts[2].equals("ResetGraphics")) {
				// Only exactly 1 resets the preset.
				if (message.get(0).floatValue() == highOSC) {
					cellFillPresetNumber = 1;
				}
			}

		}

	}

	// Incoming oscP5 range filter
	ScaleMap conwaySpeedMap = new ScaleMap(0, 1, 1, 150);
	ScaleMap fallSpeedMap = new ScaleMap(0, 1, 0, 5000);

	int initialSequencerStepLength = 1000;

	// Initial params
	int initialLoopLength = 1000;

	// Game of Life Params
	Boolean conwayOn = false;
	Boolean colorEater = false;

	boolean conwayShouldRemix = false;
	int gameOfLifeSpeedDelay = 15;

	public void keyPressed() {
	}

	static public void main(String[] args) {
		String[] processingArgs = { "LifeSequencer" };
		if (args != null) {
			PApplet.main(PApplet.concat(processingArgs, args));
		} else {
			PApplet.main(processingArgs);
		}
	}
}
