/*
 * Drives FlashAnki under JUnit 5. The JavaFX toolkit starts once, and each test opens a fresh game
 * on a new Stage. Every interaction runs on the FX thread through fx(). Helpers build mouse moves,
 * clicks and key presses aimed at the canvas and turn a board slot index into pixel coordinates.
 * Tests advance the game by calling runGame() directly, so the number of ticks is exact. They then
 * assert the public fields for status, mode, stage, phase, result and the board arrays.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The real FlashAnki on a JavaFX Stage, played through events fired at its canvas. Once the
// first timer tick has reached the title, the timeline is stopped and each tick is runGame().
class FlashAnkiTest {

	FlashAnki game;
	Stage stage;

	@BeforeAll
	static void toolkit() {
		// Hiding a test's stage in close() can leave no window open, and without this the toolkit
		// would exit and later runLater calls would never run.
		Platform.setImplicitExit(false);
		// Platform.startup may only be called once in a JVM, so it sits in the static @BeforeAll.
		Platform.startup(() -> {
		});
	}

	/**
	 * Blocks the test thread until r has finished on the FX thread. FutureTask.get rethrows
	 * anything r threw, wrapped in ExecutionException, so a failed assertion inside the lambda
	 * fails the test. After 60 s it throws TimeoutException.
	 */
	static void fx(Runnable r) throws Exception {
		FutureTask<Void> task = new FutureTask<>(r, null);
		Platform.runLater(task);
		task.get(60, TimeUnit.SECONDS);
	}

	@BeforeEach
	void open() throws Exception {
		// The Stage must be built and started on the FX thread; start's checked exception is
		// wrapped because a Runnable cannot throw one.
		fx(() -> {
			stage = new Stage();
			game = new FlashAnki();
			try {
				game.start(stage);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A one-element array lets the lambda report back. Polling 200 times at 50 ms waits up to
		// 10 s for the real timeline to reach status 0. The timeline is then stopped so only
		// tick() moves the game, and rnd is reseeded with 4 so every run deals the same cards.
		boolean[] title = { false };
		for (int i = 0; i < 200 && !title[0]; i++) {
			Thread.sleep(50);
			fx(() -> {
				if (game.playStatus == 0) {
					game.tl.stop();
					game.rnd = new Random(4);
					title[0] = true;
				}
			});
		}
		assertTrue(title[0], "first timer tick reaches the title");
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> stage.hide());
	}

	// ---- input as a player gives it ----
	void move(int x, int y) {
		// Event.fireEvent dispatches synchronously to the canvas handlers, so game state has
		// already changed when it returns. No button is down and clickCount is 0.
		Event.fireEvent(game.canvas, new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
				false, false, false, false, false, false, false, false, false, false, null));
	}

	void click(int x, int y) {
		// The cursor is moved first so that cursor-tracking state such as targetY matches the
		// press point. The fifth boolean in the press marks the primary button as down.
		move(x, y);
		Event.fireEvent(game.canvas, new MouseEvent(MouseEvent.MOUSE_PRESSED, x, y, x, y, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	void clickSlot(int k) {
		// Rows hold 16 slots, with columns 52 px apart and rows 83 px apart from aX, aY. For
		// example, k = 17 gives column 1 and row 1, so the click lands at (aX + 78, aY + 119).
		click(FlashAnki.aX + 52 * (k % 16) + 26, FlashAnki.aY + 83 * (k / 16) + 36);
	}

	void clickBar() {
		click(400, 325);
	}

	void key(String text, KeyCode code) {
		// The character is empty for KEY_PRESSED, so the key is carried by text and code.
		Event.fireEvent(game.canvas, new KeyEvent(KeyEvent.KEY_PRESSED, "", text, code, false, false, false, false));
	}

	void key(String text) {
		// getKeyCode looks a key up by its name, so "s" becomes "S" and maps to KeyCode.S. For
		// ".", the callers pass KeyCode.PERIOD themselves.
		key(text, KeyCode.getKeyCode(text.toUpperCase()));
	}

	void tick(int n) {
		for (int i = 0; i < n; i++) {
			game.runGame();
		}
	}

	void tickUntil(int status) {
		// Capped at 2000 ticks, so a status that is never reached fails the assertEquals instead
		// of looping forever.
		for (int i = 0; i < 2000 && game.playStatus != status; i++) {
			game.runGame();
		}
		assertEquals(status, game.playStatus);
	}

	// Names card v (1..100) in tree 1: page key, then the card's key.
	void name(int v) {
		// With selType 0, "s" is pressed before the two digits. For example, v = 37 presses "3"
		// then "7", and v = 100 presses "0" then "0".
		if (game.selType == 0) {
			key("s");
		}
		key(String.valueOf(v % 100 / 10));
		key(String.valueOf(v % 10));
	}

	List<Integer> cardsOnBoard() {
		List<Integer> slots = new ArrayList<>();
		for (int k = 0; k < 48; k++) {
			// 48 slots make three rows of 16, and a positive fudaPlace value is the card number in
			// that slot.
			if (game.fudaPlace[k] > 0) {
				slots.add(k);
			}
		}
		return slots;
	}

	int cardNotOnBoard() {
		// Returns the lowest card number missing from the board. The loop ends because at most 48
		// cards can be placed.
		for (int v = 1;; v++) {
			final int c = v;
			if (cardsOnBoard().stream().noneMatch(k -> game.fudaPlace[k] == c)) {
				return v;
			}
		}
	}

	void answerAll() {
		for (int k : cardsOnBoard()) {
			// Each unanswered slot is clicked, which must open status 4, and then named with its
			// own card. Afterwards the cursor rests at (500, 620), off the board.
			if (game.fudaAnswer[k] == 0) {
				clickSlot(k);
				assertEquals(4, game.playStatus);
				name(game.fudaPlace[k]);
			}
		}
		assertEquals(1, game.result);
		move(500, 620);
	}

	// ---- jobs ----
	@Test
	void job1_startLoadsCardsAndSoundsThenShowsTitle() throws Exception {
		fx(() -> {
			assertTrue(stage.isShowing());
			assertSame(game.canvas, stage.getScene().getRoot().getChildrenUnmodifiable().get(0));
			for (int k = 0; k < 100; k++) {
				assertFalse(game.fudaImg[k].isError(), "image " + (k + 1));
				assertEquals(51, game.fudaImg[k].getWidth());
			}
			assertNotNull(game.toriAC);
			assertNotNull(game.missAC);
			assertNotNull(game.miss2AC);
			assertNotNull(game.endAC);
		});
	}

	@Test
	void job2_titleKeysPickModeStageAndHarderStart() throws Exception {
		fx(() -> {
			// A digit picks the stage. "c" switches to mode 3 and resets the stage to 1. In mode
			// 3, "f" sets phaseIni to 5, and in mode 1, "a" sets it to 4. In mode 2, "b" sets it
			// to 1 and "f" leaves it at 1.
			key("7");
			assertEquals(7, game.selStage);
			key("c");
			assertEquals(3, game.mode);
			assertEquals(1, game.selStage);
			key("f");
			assertEquals(5, game.phaseIni);
			key("a");
			assertEquals(1, game.mode);
			assertEquals(4, game.phaseIni);
			key("b");
			assertEquals(2, game.mode);
			assertEquals(1, game.phaseIni);
			key("f");
			assertEquals(1, game.phaseIni);
		});
	}

	@Test
	void job3_startAndIntroPausesWhileCursorOnBoard() throws Exception {
		fx(() -> {
			clickBar();
			assertEquals(1, game.playStatus);
			// A cursor left on slot 0 holds status 1 for 40 ticks, but once the cursor moves off
			// the board, 16 ticks reach status 2.
			clickSlot(0);
			tick(40);
			assertEquals(1, game.playStatus);
			move(500, 620);
			tick(16);
			assertEquals(2, game.playStatus);
		});
	}

	@Test
	void job4_mode1StageOfFourPhases() throws Exception {
		fx(() -> {
			key("s");
			List<Integer> before = new ArrayList<>();
			for (int p = 1; p <= 4; p++) {
				tickUntil(3);
				assertEquals(p, game.phase);
				List<Integer> now = new ArrayList<>();
				for (int k : cardsOnBoard()) {
					assertTrue(k % 16 < 6 || k % 16 > 9, "never in columns 6-9");
					now.add(game.fudaPlace[k]);
				}
				assertEquals(2 * p, now.size());
				// Phase p deals 2p cards and keeps p of the previous phase's cards; phase 1 keeps
				// none.
				assertEquals(p == 1 ? 0 : p, before.stream().filter(now::contains).count());
				before = now;
				answerAll();
				assertEquals(0, game.remain);
				if (p < 4) {
					tick(11);
				}
			}
			tick(30);
			assertEquals(3, game.playStatus);
			clickBar();
			tick(1);
			assertEquals(1, game.playStatus);
			assertEquals(2, game.stage);
			assertEquals(1, game.phase);
		});
	}

	@Test
	void job5_choiceTreesAndBack() throws Exception {
		fx(() -> {
			key("s");
			tickUntil(3);
			clickSlot(cardsOnBoard().get(0));
			assertEquals(0, game.selType);
			// Clicking a choice opens tree 2, and 戻る returns to tree 0 without leaving status 4.
			// The bar then sets selType 1, "3" opens tree 4, and two "." presses back out to
			// status 3 with no slot selected.
			click(FlashAnki.aX + 182 * 2 + 78 + 10, FlashAnki.aY + 213 + 72 + 10); // 【いちひき】
			assertEquals(2, game.selArray);
			click(FlashAnki.aX + 78 + 10, FlashAnki.aY + 333 + 72 + 10); // 戻る
			assertEquals(0, game.selArray);
			assertEquals(4, game.playStatus);
			clickBar();
			assertEquals(1, game.selType);
			key("3");
			assertEquals(4, game.selArray);
			key(".", KeyCode.PERIOD);
			assertEquals(0, game.selArray);
			key(".", KeyCode.PERIOD);
			assertEquals(3, game.playStatus);
			assertEquals(-1, game.fudaSelectY);
		});
	}

	@Test
	void job6_missesThenGameOverDropsStartStage() throws Exception {
		fx(() -> {
			key("3");
			key("f");
			key("s");
			tickUntil(3);
			assertEquals(2, game.missZan);
			// Naming a card that is not on the board sets missFlag 1, and missZan falls only on
			// the sixth tick. Naming a different card on the board sets missFlag 2. A miss with
			// missZan at 0 ends with result 2 and lowers selStage from 3 to 2.
			List<Integer> slots = cardsOnBoard();
			clickSlot(slots.get(0));
			name(cardNotOnBoard());
			assertEquals(1, game.missFlag);
			tick(5);
			assertEquals(2, game.missZan);
			tick(1);
			assertEquals(1, game.missZan);
			clickSlot(slots.get(0));
			name(game.fudaPlace[slots.get(1)]);
			assertEquals(2, game.missFlag);
			tick(6);
			assertEquals(0, game.missZan);
			clickSlot(slots.get(0));
			name(game.fudaPlace[slots.get(1)]);
			assertEquals(2, game.result);
			assertEquals(2, game.selStage);
			clickBar();
			tick(1);
			assertEquals(1, game.playStatus);
			assertEquals(2, game.stage);
			assertEquals(4, game.phase);
			// Game overs in a row never run the deck dry.
			for (int g = 0; g < 12; g++) {
				tickUntil(3);
				// Misses are repeated until game over, twelve times over, to check that dealing
				// keeps working.
				while (game.result != 2) {
					clickSlot(cardsOnBoard().get(0));
					name(cardNotOnBoard());
					tick(6);
				}
				clickBar();
				tick(1);
			}
		});
	}

	@Test
	void job7_hintOpensAnUnansweredCard() throws Exception {
		fx(() -> {
			key("s");
			tickUntil(3);
			// "h" opens an unanswered card, where the 戻る position does nothing. After that card is
			// named, "h" leads to status 3.
			key("h");
			assertEquals(4, game.playStatus);
			int k = game.fudaSelectY;
			assertTrue(game.fudaPlace[k] > 0);
			click(FlashAnki.aX + 78 + 10, FlashAnki.aY + 333 + 72 + 10); // no 戻る here
			assertEquals(4, game.playStatus);
			name(game.fudaPlace[k]);
			assertEquals(1, game.remain);
			key("h");
			assertEquals(3, game.playStatus);
		});
	}

	@Test
	void job8_mode2CarriesTheBoardOver() throws Exception {
		fx(() -> {
			key("b");
			key("s");
			for (int p = 1; p <= 4; p++) {
				int[] last = game.fudaAnswer.clone();
				tickUntil(2);
				List<Integer> slots = cardsOnBoard();
				assertEquals(2 * p, slots.size());
				// A card is counted as hidden when fudaHide contains "/" + (card - 1) + "/"; phase
				// p shows p - 1 hidden cards.
				long hidden = slots.stream().filter(k -> game.fudaHide.contains("/" + (game.fudaPlace[k] - 1) + "/")).count();
				assertEquals(p - 1, hidden);
				for (int k : slots) {
					for (int j = 0; j < 48 && p > 1; j++) {
						if (last[j] == game.fudaPlace[k] && !game.fudaHide.contains("/" + (last[j] - 1) + "/")) {
							// A row and side key such as slot 20 → "1,0" (row 1, columns 0-7) must
							// differ between the old and new slot of a card that moved.
							assertNotEquals(j / 16 + "," + j % 16 / 8, k / 16 + "," + k % 16 / 8, "moved card changes row or side");
						}
					}
				}
				tickUntil(3);
				assertEquals(2 * p, game.remain);
				int empty = 0;
				while (game.fudaPlace[empty] > 0) {
					empty++;
				}
				// Clicking an empty slot leaves the status at 3.
				clickSlot(empty);
				assertEquals(3, game.playStatus);
				answerAll();
				tick(30);
				assertEquals(3, game.playStatus);
				clickBar();
				tick(1);
			}
			assertEquals(2, game.stage);
			// decideTargetPlace(0) returns the innermost card of a run.
			java.util.Arrays.fill(game.fudaPlace, 0);
			// A run of card 5 in slots 29 to 31 yields 29.
			game.fudaPlace[31] = game.fudaPlace[30] = game.fudaPlace[29] = 5;
			assertEquals(29, game.decideTargetPlace(0));
		});
	}

	@Test
	void job9_mode3SumsThenRightOrWrong() throws Exception {
		fx(() -> {
			key("c");
			key("s");
			tickUntil(2);
			tickUntil(3);
			assertEquals(2, game.qNum);
			clickBar();
			assertEquals(4, game.playStatus);
			// LEFT gives result 1, while clicking 不正解 in the next phase gives result 2.
			key("", KeyCode.LEFT);
			assertEquals(1, game.result);
			tick(30);
			assertEquals(3, game.playStatus);
			clickBar();
			tick(1);
			assertEquals(2, game.phase);
			tickUntil(3);
			clickBar();
			click(FlashAnki.aX + 706 + 10, 320); // 不正解
			assertEquals(2, game.result);
		});
	}

	@Test
	void job10_cursorTargetsSlotsAndSkipsMemorizing() throws Exception {
		fx(() -> {
			// Each point lists x, y and the expected targetY. For example, x = 78 + 52 * 3 + 1
			// with y = 233 is column 3 of row 2, so 2 * 16 + 3 = 35. Points off the board give -1.
			int[][] points = { { 83, 77, 0 }, { 78 + 52 * 15 + 30, 150, 31 }, { 78 + 52 * 3 + 1, 233, 35 },
					{ 78 + 52 * 7 + 10, 300, 39 }, { 400, 320, -1 }, { 50, 50, -1 } };
			for (int[] p : points) {
				move(p[0], p[1]);
				assertEquals(p[2], game.targetY, p[0] + "," + p[1]);
			}
			assertFalse(game.isInMessageW);
			move(400, 320);
			assertTrue(game.isInMessageW);
			key("s");
			tickUntil(2);
			// Holding the cursor on slot 0 for one tick in status 2 moves to status 3. The hovered
			// slot 1 is then drawn yellow at the cursor pixel.
			move(83, 77);
			tick(1);
			assertEquals(3, game.playStatus);
			move(83 + 52, 77);
			assertEquals(Color.YELLOW, game.canvas.snapshot(null, null).getPixelReader().getColor(83 + 52, 77));
		});
	}

	@Test
	void job11_closeStopsTheTimer() throws Exception {
		fx(() -> {
			game.tl.play();
			// The close request reaches the game's handler, which stops the playing timeline and
			// clears tl.
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			assertNull(game.tl);
		});
	}
}
