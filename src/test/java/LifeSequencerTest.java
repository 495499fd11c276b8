/*
 * Runs one LifeSequencer sketch for the whole class and records every OSC message it sends, then
 * checks game, Conway, sequencer and graphics behaviour through its OSC commands. A listener
 * thread appends each arriving message to a shared synchronized list that is never cleared, so
 * each test snapshots a count of one address and waits for it to grow. Commands go either straight
 * into oscEvent on the test thread, where effects are visible on return, or over UDP to port 8802,
 * where they arrive later and must be awaited. Tests rely on start() having stopped the automatic
 * drop first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import oscP5.OscMessage;
import processing.core.PApplet;

/** Runs the sketch in a window (under Xvfb), drives it by OSC and reads what it sends to 8803. */
public class LifeSequencerTest {
	/**
	 * Shared by every test in one window, so each test swaps in its own Board rather than
	 * restarting the sketch.
	 */
	static LifeSequencer sketch;
	/**
	 * Captured in start(), before any test replaces the board with freshBoard().
	 */
	static String firstPieceName;
	/**
	 * Written by the listener thread and read by tests, so iteration must also hold its lock, as
	 * count() does.
	 */
	static final List<OSCMessage> received = Collections.synchronizedList(new ArrayList<OSCMessage>());

	@BeforeClass
	public static void start() throws Exception {
		// Bound before the sketch runs so that the GameInitialized sent at startup is not missed.
		OSCPortIn listener = new OSCPortIn(8803);
		listener.addListener(address -> true, (time, message) -> received.add(message));
		listener.startListening();
		sketch = new LifeSequencer();
		PApplet.runSketch(new String[] { "LifeSequencer" }, sketch);
		await(() -> sketch.lifeSequencer != null && sketch.frameCount > 1);
		firstPieceName = sketch.lifeSequencer.board.fallingPiece.name;
		// Stop the drop, through the UDP port as a controller would.
		sendOverUdp("SetFallSpeed", 1f);
		// The UDP message is handled on another thread, so start() waits until the top fall speed
		// has taken effect before any test relies on the piece staying put.
		await(() -> sketch.lifeSequencer.timer.loopLength == 1000000);
	}

	static void await(BooleanSupplier condition) {
		// Eight-second limit per wait; the condition is checked first, so a condition already true
		// returns at once.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			// Fails the calling test through this assertion once the deadline passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sketch.delay(2);
		}
	}

	static int count(String name) {
		synchronized (received) {
			// Matches the full address exactly, so messages with any other path are not counted.
			return (int) received.stream().filter(m -> m.getAddress().equals("/LifeSequencer/" + name)).count();
		}
	}

	/**
	 * Passes once at least one message newer than the caller's earlier snapshot has arrived.
	 */
	static void awaitSent(String name, int before) {
		await(() -> count(name) > before);
	}

	static void send(String name, float value) {
		OscMessage message = new OscMessage("/LifeSequencer/" + name);
		message.add(value);
		// Handled synchronously on the test thread, unlike sendOverUdp.
		sketch.oscEvent(message);
	}

	static void sendOverUdp(String name, float value) throws Exception {
		// Goes through the sketch's own UDP listener, the path an outside controller uses.
		new OSCPortOut(InetAddress.getLoopbackAddress(), 8802).send(new OSCMessage(
				"/LifeSequencer/" + name, Collections.<Object>singletonList(value)));
	}

	/** A new board with the fixed first order (L, then S, J, ...), shared with the sequencer. */
	static LifeSequencer.Board freshBoard() {
		// Board is an inner class, so it is created through the sketch instance.
		LifeSequencer.Board board = sketch.new Board();
		sketch.lifeSequencer.board = board;
		// Both engines are pointed at the same board so the sequencer reads the blocks this test
		// places.
		sketch.sequencer.sequencerEngine.board = board;
		return board;
	}

	static LifeSequencer.Block block(LifeSequencer.Board board, int x, int y, String color) {
		LifeSequencer.Block block = sketch.new Block();
		block.setPosition(x, y);
		block.setColor(color);
		// Writes straight into the grid, bypassing game rules and replacing anything there; x must
		// be 0..8 and y 0..32.
		board.blocks[x][y] = block;
		return block;
	}

	static int[] cells(LifeSequencer.FourTuple piece) {
		// Flattened as x0, y0, x1, y1, ... so whole pieces compare with assertArrayEquals.
		int[] cells = new int[8];
		for (int i = 0; i < 4; i++) {
			cells[2 * i] = piece.pieceBlocks[i].x;
			cells[2 * i + 1] = piece.pieceBlocks[i].y;
		}
		return cells;
	}

	@Test
	public void startSendsGameInitializedWithTheLFalling() {
		// A snapshot of 0 accepts the message sent at startup.
		awaitSent("GameInitialized", 0);
		assertEquals(145, sketch.width);
		assertEquals(529, sketch.height);
		// The grid is 9 columns by 33 rows.
		assertEquals(9, sketch.lifeSequencer.board.blocks.length);
		assertEquals(33, sketch.lifeSequencer.board.blocks[0].length);
		assertEquals("L", firstPieceName);
	}

	@Test
	public void piecesFallSettleAndClearFullRows() {
		LifeSequencer.Board board = freshBoard();
		for (int c = 0; c < 9; c++) {
			// Leaves only (4,32) open, so the L's lowest block completes row 32.
			if (c != 4) {
				block(board, c, 32, "BLUE");
			}
		}
		int down = count("PieceMovedDown"), settled = count("PieceSettled"), cleared = count("RowCleared");
		// Speed 0 lets pieces drop; once the S is falling the L has settled.
		send("SetFallSpeed", 0f);
		await(() -> board.fallingPiece.name.equals("S"));
		// Stopped again so the S stays up and does not disturb the rows checked below.
		send("SetFallSpeed", 1f);
		awaitSent("PieceMovedDown", down);
		awaitSent("PieceSettled", settled);
		awaitSent("RowCleared", cleared);
		assertEquals("J", board.nextPiece.name);
		// The L landed on (4,30..32) and (5,30); row 32 was cleared and the L moved down a row.
		assertNull(board.blocks[0][32]);
		// Worked: the L's remaining cells (4,30), (4,31), (5,30) each move down one to (4,31),
		// (4,32), (5,31).
		assertNull(board.blocks[4][30]);
		// Checks the block's own y was updated along with its grid slot.
		assertEquals(32, board.blocks[4][32].y);
		assertNotNull(board.blocks[4][31]);
		assertNotNull(board.blocks[5][31]);
	}

	@Test
	public void oscMovesAndRotatesTheFallingPiece() {
		LifeSequencer.Board board = freshBoard();
		LifeSequencer.FourTuple piece = board.fallingPiece;
		int left = count("PieceMovedLeft"), right = count("PieceMovedRight"), down = count("PieceMovedDown");
		send("MoveLeft", 1f);
		// The L spawns with its first block in column 4.
		assertEquals(3, piece.pieceBlocks[0].x);
		send("MoveRight", 1f);
		send("MoveDown", 1f);
		// After MoveDown the L occupies column 4, rows 1 to 3, with its foot at (5,1).
		assertArrayEquals(new int[] { 4, 1, 4, 2, 4, 3, 5, 1 }, cells(piece));
		awaitSent("PieceMovedLeft", left);
		awaitSent("PieceMovedRight", right);
		awaitSent("PieceMovedDown", down);

		// Gives the first continuum value a known reference: 0.7 is above 0.5 and moves right,
		// then 0.2 is below and moves left.
		sketch.analogPieceMovePreviousDirection = 0.5f;
		send("MovePieceViaContinuum", 0.7f);
		assertEquals(5, piece.pieceBlocks[0].x);
		send("MovePieceViaContinuum", 0.2f);
		assertEquals(4, piece.pieceBlocks[0].x);

		int clockwise = count("PieceRotatedClockwise"), counter = count("PieceRotatedCounterClockwise");
		send("RotateClockwise", 1f);
		// Turned about its first block (4,1): the other three land on (5,1), (6,1) and (4,0).
		assertArrayEquals(new int[] { 4, 1, 5, 1, 6, 1, 4, 0 }, cells(piece));
		send("RotateCounterClockwise", 1f);
		assertArrayEquals(new int[] { 4, 1, 4, 2, 4, 3, 5, 1 }, cells(piece));
		awaitSent("PieceRotatedClockwise", clockwise);
		awaitSent("PieceRotatedCounterClockwise", counter);
		sketch.analogRotationPreviousDirection = 0.5f;
		// A value below the previous one turns clockwise; a value above turns counter-clockwise.
		send("RotateViaContinuum", 0.1f);
		assertArrayEquals(new int[] { 4, 1, 5, 1, 6, 1, 4, 0 }, cells(piece));
		send("RotateViaContinuum", 0.9f);
		assertArrayEquals(new int[] { 4, 1, 4, 2, 4, 3, 5, 1 }, cells(piece));

		for (int i = 0; i < 4; i++) {
			send("MoveLeft", 1f);
		}
		int walls = count("PieceCollidedWithAWall");
		// Column 0 is already reached, so this fifth move is refused and only the wall message is
		// sent.
		send("MoveLeft", 1f);
		assertArrayEquals(new int[] { 0, 1, 0, 2, 0, 3, 1, 1 }, cells(piece));
		awaitSent("PieceCollidedWithAWall", walls);

		LifeSequencer.FourTuple next = board.nextPiece;
		send("EngulfFallingPiece", 1f);
		// Engulfing places the piece into the grid where it stands; its third block sits at (0,3).
		assertSame(piece.pieceBlocks[2], board.blocks[0][3]);
		assertSame(next, board.fallingPiece);
		LifeSequencer.FourTuple afterNext = board.nextPiece;
		send("ChangeFallingPiece", 1f);
		assertSame(afterNext, board.fallingPiece);
		// Cueing makes the next piece a SQUARE; after it is engulfed into play, the S follows.
		send("CueOscillatorBlocks", 1f);
		assertEquals("SQUARE", board.nextPiece.name);
		send("EngulfFallingPiece", 1f);
		assertEquals("S", board.nextPiece.name);

		// The square passes its trigger around instead of turning.
		LifeSequencer.FourTuple square = board.fallingPiece;
		int[] before = cells(square);
		int trigger = 0;
		while (!square.pieceBlocks[trigger].hasATrigger()) {
			trigger++;
		}
		send("RotateClockwise", 1f);
		// Clockwise hands the trigger to the previous index, for example from block 0 to block 3,
		// while no block moves.
		assertTrue(square.pieceBlocks[(trigger + 3) % 4].hasATrigger());
		assertNull(square.pieceBlocks[trigger].trigger);
		send("RotateCounterClockwise", 1f);
		assertTrue(square.pieceBlocks[trigger].hasATrigger());
		assertArrayEquals(before, cells(square));
	}

	@Test
	public void refusedRotationLeavesThePieceUntouched() {
		LifeSequencer.Board board = freshBoard();
		LifeSequencer.FourTuple piece = board.fallingPiece;
		// Lets messages still in flight from earlier tests arrive before the snapshot, so the
		// final equality sees only this test.
		sketch.delay(100);
		int clockwise = count("PieceRotatedClockwise");
		send("MoveDown", 1f);
		// Clockwise would put the L on (5,1), (6,1), (4,0): one taken cell refuses it all.
		block(board, 6, 1, "BLUE");
		send("RotateClockwise", 1f);
		assertArrayEquals(new int[] { 4, 1, 4, 2, 4, 3, 5, 1 }, cells(piece));
		// Cleared so that only the wall refuses the next turn.
		board.blocks[6][1] = null;
		// At the right wall the first block could turn, the second would leave the board.
		for (int i = 0; i < 3; i++) {
			// Three moves take the first block from column 4 to 7; clockwise would need (8,1),
			// (9,1) and (7,0), and column 9 is past the last column, 8.
			send("MoveRight", 1f);
		}
		send("RotateClockwise", 1f);
		assertArrayEquals(new int[] { 7, 1, 7, 2, 7, 3, 8, 1 }, cells(piece));
		sketch.delay(100);
		// Neither refused turn sent a rotation message.
		assertEquals(clockwise, count("PieceRotatedClockwise"));
	}

	@Test
	public void otherPrefixOrValueBelowOneChangesNothing() {
		LifeSequencer.FourTuple piece = freshBoard().fallingPiece;
		int[] before = cells(piece);
		OscMessage other = new OscMessage("/Other/MoveLeft");
		other.add(1f);
		sketch.oscEvent(other);
		send("MoveLeft", 0.5f);
		// Discrete commands act only on a value of 1, so 0.5 and 0.9 leave the piece alone.
		send("RotateClockwise", 0.9f);
		assertArrayEquals(before, cells(piece));
	}

	@Test
	public void fallSpeedMapsExponentiallyAndTopStopsTheDrop() {
		freshBoard();
		send("SetFallSpeed", 0.5f);
		// 5000 * 0.5^5 = 156.25
		assertEquals(156, sketch.lifeSequencer.timer.loopLength);
		send("SetFallSpeed", 1f);
		// The top value is handled apart: the formula would give 5000, but the drop is set to
		// 1000000 instead.
		assertEquals(1000000, sketch.lifeSequencer.timer.loopLength);
		// What the next round's Timer is built with.
		assertEquals(1000000, sketch.new Engine().timer.loopLength);
	}

	@Test
	public void twoFullRowsClearAtOnce() {
		LifeSequencer.Board board = freshBoard();
		for (int c = 0; c < 9; c++) {
			// Rows 31 and 32 are both full, with one red block above them in row 30.
			block(board, c, 31, "BLUE");
			block(board, c, 32, "BLUE");
		}
		block(board, 2, 30, "RED");
		board.clearRows();
		// The red block falls two rows, from 30 to 32, in a single clearRows call.
		assertEquals("RED", board.blocks[2][32].getColor());
		assertEquals(32, board.blocks[2][32].y);
		assertNull(board.blocks[0][32]);
		assertNull(board.blocks[0][31]);
		assertNull(board.blocks[2][30]);
	}

	@Test
	public void conwayRulesRunOnTheSettledBlocks() {
		LifeSequencer.Board board = freshBoard();
		// A blinker: the ends die with one neighbour, the middle lives with two, and the cells
		// above and below it are born with three.
		LifeSequencer.Block end = block(board, 3, 10, "GREEN");
		// The trigger on this dying end is what the remixer passes on to a newborn cell.
		end.setTrigger(sketch.new Trigger());
		block(board, 4, 10, "GREEN");
		block(board, 5, 10, "GREEN");
		// A plus: its middle has four neighbours and dies.
		block(board, 4, 20, "GREEN");
		block(board, 3, 20, "GREEN");
		block(board, 5, 20, "GREEN");
		block(board, 4, 19, "GREEN");
		block(board, 4, 21, "GREEN");
		// A square in the bottom corner: each block has three neighbours on the board and lives.
		int[][] corner = { { 0, 31 }, { 1, 31 }, { 0, 32 }, { 1, 32 } };
		for (int[] cell : corner) {
			block(board, cell[0], cell[1], "GREEN");
		}
		send("ToggleConwayColorEater", 1f);
		send("ToggleConwayRemixer", 1f);
		LifeSequencer.Block[][] generation = board.blocks;
		send("SetConwaySpeed", 0.5f);
		// A generation replaces the grid array rather than editing it, so a new reference marks
		// the first step.
		await(() -> board.blocks != generation);
		// Stops further generations before the grid is inspected.
		send("ToggleConway", 0f);
		send("ToggleConwayColorEater", 0f);
		send("ToggleConwayRemixer", 0f);

		LifeSequencer.Block[][] next = board.blocks;
		assertNull(next[3][10]);
		assertNull(next[5][10]);
		assertNotNull(next[4][10]);
		assertNull(next[4][20]);
		assertNotNull(next[3][20]);
		for (int[] cell : corner) {
			assertNotNull(next[cell[0]][cell[1]]);
		}
		// (2,31) touches only (1,31) and (1,32), two neighbours, so nothing is born there.
		assertNull(next[2][31]);
		// Born with the survivors' colour (colour eater) and, visited after the end died, its
		// trigger (remixer).
		assertEquals("GREEN", next[4][9].getColor());
		assertTrue(next[4][9].hasATrigger());
		assertEquals(0, board.howManyTriggersConwayHas);
	}

	@Test
	public void sequencerStepsInsideItsRangeAndSendsTriggerRows() {
		LifeSequencer.Board board = freshBoard();
		LifeSequencer.SequencerEngine engine = sketch.sequencer.sequencerEngine;
		send("SetSequencerSpeed", 0f);
		send("SetSequencerLastStep", 1f);
		send("SetSequencerFirstStep", 0.5f);
		// A first step of 0.5 gives step 3 and a last step of 1 gives step 7.
		assertEquals(3, engine.getLowestStep());
		assertEquals(7, engine.getHighestStep());
		int advanced = count("SequencerAdvancedAStep");
		while (engine.getCurrentStep() != 6) {
			// Stepped by hand because speed 0 stops automatic advance.
			send("AdvanceSequencerOneStep", 1f);
		}
		awaitSent("SequencerAdvancedAStep", advanced);
		// Lowering the last step below the current one wraps it to the first step.
		send("SetSequencerLastStep", 0.6f);
		assertTrue(engine.getCurrentStep() >= 3 && engine.getCurrentStep() <= 4);

		block(board, 3, 11, "RED").setTrigger(sketch.new Trigger());
		block(board, 3, 22, "RED").setTrigger(sketch.new Trigger());
		// No trigger here, so row 30 is left out of the values sent.
		block(board, 3, 30, "RED");
		send("SetSequencerSpeed", 0.95f);
		// Speed 0.95 gives steps of 100 ms.
		assertEquals(100, engine.getLengthOfEachStep());
		long end = System.currentTimeMillis() + 1500;
		// For 1.5 s, about fifteen steps, the position must stay within 3..4.
		while (System.currentTimeMillis() < end) {
			int step = engine.getCurrentStep();
			assertTrue("step " + step, step >= 3 && step <= 4);
		}
		OSCMessage value = null;
		synchronized (received) {
			// Keeps the last SequencerValue received, the most recent step's rows.
			for (OSCMessage m : received) {
				if (m.getAddress().equals("/LifeSequencer/SequencerValue")) {
					value = m;
				}
			}
		}
		// Rows 11 and 22 of 33, mapped onto 1..0.
		assertEquals(2, value.getArguments().size());
		// Worked: 1 - 11/33 is about 0.667 and 1 - 22/33 about 0.333.
		assertEquals(1f - 11f / 33f, (Float) value.getArguments().get(0), 0.0001f);
		assertEquals(1f - 22f / 33f, (Float) value.getArguments().get(1), 0.0001f);
		// Restores the defaults, since later tests share this sketch.
		send("SetSequencerFirstStep", 0f);
		send("SetSequencerLastStep", 1f);
		send("SetSequencerSpeed", 0.5f);
	}

	@Test
	public void graphicsPresetsCycleAndReset() {
		freshBoard();
		sketch.cellFillPresetNumber = 1;
		// Presets run 0 to 5: from 1 the cycle goes up to 5, wraps to 0 and returns to 1.
		int[] expected = { 2, 3, 4, 5, 0, 1 };
		for (int preset : expected) {
			send("ChangeGraphics", 1f);
			assertEquals(preset, sketch.cellFillPresetNumber);
			int frame = sketch.frameCount;
			// Waits a few frames so draw() has rendered with the new preset before pixels are
			// read.
			await(() -> sketch.frameCount > frame + 2);
			if (preset == 4) {
				// Monochrome steps: empty cells are grey between 200 and 244.
				for (int y = 8; y < 529; y += 160) {
					int pixel = sketch.get(8, y);
					int red = (pixel >> 16) & 255;
					assertTrue(red >= 200 && red < 245);
					assertEquals(red, (pixel >> 8) & 255);
					assertEquals(red, pixel & 255);
				}
			}
		}
		send("ChangeGraphics", 1f);
		send("ChangeGraphics", 1f);
		// Reset returns to preset 1 from wherever the cycle stands.
		send("ResetGraphics", 1f);
		assertEquals(1, sketch.cellFillPresetNumber);
	}

	@Test
	public void takenSpawnCellEndsTheRoundAndANewOneStarts() throws Exception {
		LifeSequencer.Board board = freshBoard();
		LifeSequencer.Engine oldEngine = sketch.lifeSequencer;
		LifeSequencer.Sequencer oldSequencer = sketch.sequencer;
		// Kept to check that the new round reuses the same OSC listener.
		Object listener = sketch.oscP5;
		for (int i = 0; i < 4; i++) {
			send("MoveLeft", 1f);
		}
		// The L settles on (0,3) in the corner; only the first spawn cell of the next piece is
		// taken, the others are free.
		block(board, 0, 3, "BLUE");
		LifeSequencer.Block first = board.nextPiece.pieceBlocks[0];
		block(board, first.x, first.y, "BLUE");
		int initialized = count("GameInitialized"), settled = count("PieceSettled");
		// A zero loop length makes the old engine's next drop happen at once.
		oldEngine.timer.loopLength = 0;
		await(() -> sketch.lifeSequencer != oldEngine);
		awaitSent("GameInitialized", initialized);
		awaitSent("PieceSettled", settled);
		// The round ended as the L settled, with no other piece played.
		assertEquals(settled + 1, count("PieceSettled"));
		assertTrue(sketch.sequencer != oldSequencer);
		// The old sequencer's thread is flagged to stop.
		assertTrue(oldSequencer.sequencerEngine.killThisThread);
		assertSame(listener, sketch.oscP5);
		// The new round starts with its own empty board.
		assertNull(sketch.lifeSequencer.board.blocks[first.x][first.y]);
		// The stopped fall speed carries over into the new round.
		assertEquals(1000000, sketch.lifeSequencer.timer.loopLength);

		int left = count("PieceMovedLeft");
		// UDP commands still reach the new round's piece, moving it from column 4 to 3.
		sendOverUdp("MoveLeft", 1f);
		awaitSent("PieceMovedLeft", left);
		assertEquals(3, sketch.lifeSequencer.board.fallingPiece.pieceBlocks[0].x);
	}
}
