/*
 * Runs a JavaFX memorization trainer whose 100 ms Timeline calls runGame, which steps the shared
 * playStatus field through loading (-1), title (0), stage intro (1), memorizing (2), locating or
 * checking (3) and picking from a paged list (4). Mouse and key handlers change the same fields
 * and call draw, which repaints the whole canvas from that state and, in mode 3, also advances the
 * digit being shown. Modes 1 and 2 put card numbers on a 48-slot board in fudaPlace, show them for
 * a limited time, then ask the player to name each slot's card through selectAnswer. Mode 3 shows
 * three columns of running digits whose sums the player judges. Clearing phases raises the stage,
 * and running out of misses ends the game, which restarts from selStage.
 */
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

// JavaFX応用
// 対話型教育教材
//===============================================================================
public class FlashAnki extends Application {

	// イメージファイル・音声ファイル読み込み
    Image[] fudaImg = new Image[100];
    /**
     * Loaded on runGame's first tick, not in start. fudaImg is indexed by card number minus one.
     * toriAC plays on a correct pick and on each new mode 3 digit, miss2AC on a miss with misses
     * left, missAC on game over, and endAC on clearing a phase.
     */
    AudioClip toriAC, missAC, miss2AC, endAC;

	// 選択候補変数
	ArrayList<String> cards, cardKeys;
	/**
	 * aColor fills the two mode 3 verdict buttons: index 0 is the correct button and index 1 the
	 * incorrect one. qColor fills the three digit boxes.
	 */
	Color[] aColor = { Color.BLUE, Color.RED };
	Color[] qColor = { Color.LIGHTGREEN, Color.LIGHTYELLOW, Color.LIGHTPINK };
	/**
	 * Reused by draw to split "label,value" entries and by selectAnswer to split the preSel page
	 * stack.
	 */
	StringTokenizer tokenizer;

	// 選択木
	String[][] selection = {
		{
			"む,E87", "す,E18", "め,E57", "ふ,E22", "さ,E70", "ほ,E81", "せ,E77",
			"うつしもゆ,1", "いちひき,2", "はやよか,3", "み,4", "たこ,5", "わお,6", "な,7", "あ,8", " , ",
			"うか,E74", "うら,E65", "つき,E23", "つく,E13", "しの,E40", "しら,E37", "もも,E100", "もろ,E66", "ゆう,E71", "ゆら,E46", " , ",
			" , ", " , ", " , ", " , ", " , ", "いに,E61", "いまこ,E21", "いまは,E63", " , ",
			"ちぎりお,E75", "ちぎりき,E42", "ちは,E17", " , ", "ひさ,E33", "ひとは,E35", "ひとも,E99", " , ",
			"きみがためお,E50", "きみがためは,E15", "きり,E91", " , ", "はなさ,E96", "はなの,E9", "はるす,E2", "はるの,E67", 
			"やえ,E47", "やす,E59", "やまが,E32", "やまざ,E28", "よのなかは,E93", "よのなかよ,E83", "よも,E85", "よを,E62", "かく,E51", "かさ,E6", "かぜそ,E98",
			"かぜを,E48", "みかき,E49", "みかの,E27", "みせ,E90", "みち,E14", "みよ,E94", " , ", " , ", " , ", " , ", " , ", " , ", " , ", " , ", " , ", " , ", " , ",
			"たか,E73", "たき,E55", "たご,E4", "たち,E16", "たま,E89", "たれ,E34", " , ", " , ", "こい,E41", "こころあ,E29", "こころに,E68", "こぬ,E97", "この,E24", "これ,E10", " , ", " , ", 
			"わがい,E8", "わがそ,E92", "わすら,E38", "わすれ,E54", "わたのはらこ,E76", "わたのはらや,E11", "わび,E20", " , ", "おおえ,E60", "おおけ,E95", "おおこ,E44", "おぐ,E26", "おく,E5", "おと,E72", 
			"おも,E82", " , ", "ながか,E80", "ながら,E84", "なげき,E53", "なげけ,E86", "なつ,E36", "なにし,E25", "なにわえ,E88", "なにわが,E19", " , ", " , ", " , ", " , ", " , ", " , ", " , ", " , ", 
			"あわじ,E78", "あわれ,E45", "あらざ,E56", "あらし,E69", "あきか,E79", "あきの,E1", "あまつ,E12", "あまの,E7", "ありあ,E30", "ありま,E58", "あさじ,E39", "あさぼらけあ,E31", "あさぼらけう,E64", 
			"あし,E3", "あい,E43", "あけ,E52"
		},
		{
			"100/1～9番,1", "10～19番,2", "20～29番,3", "30～39番,4", "40～49番,5", "50～59番,6", "60～69番,7", 
			"70～79番,8", "80～89番,9", "90～99番,10", "もも,E100", "あきの,E1", "はるす,E2", "あし,E3", "たご,E4", 
			"おく,E5", "かさ,E6", "あまの,E7", "わがい,E8", "はなの,E9", "これ,E10", "わたのはらや,E11", "あまつ,E12", "つく,E13", "みち,E14", 
			"きみがためは,E15", "たち,E16", "ちは,E17", "す,E18", "なにわが,E19", "わび,E20", "いまこ,E21", "ふ,E22", "つき,E23", 
			"この,E24", "なにし,E25", "おぐ,E26", "みかの,E27", "やまざ,E28", "こころあ,E29", "ありあ,E30", "あさぼらけあ,E31", 
			"やまが,E32", "ひさ,E33", "たれ,E34", "ひとは,E35", "なつ,E36", "しら,E37", "わすら,E38", "あさじ,E39", 
			"しの,E40", "こい,E41", "ちぎりき,E42", "あい,E43", "おおこ,E44", "あわれ,E45", "ゆら,E46", "やえ,E47", 
			"かぜを,E48", "みかき,E49", "きみがためお,E50", "かく,E51", "あけ,E52", "なげき,E53", "わすれ,E54", "たき,E55", 
			"あらざ,E56", "め,E57", "ありま,E58", "やす,E59", "おおえ,E60", "いに,E61", "よを,E62", "いまは,E63", 
			"あさぼらけう,E64", "うら,E65", "もろ,E66", "はるの,E67", "こころに,E68", "あらし,E69", "さ,E70", "ゆう,E71", 
			"おと,E72", "たか,E73", "うか,E74", "ちぎりお,E75", "わたのはらこ,E76", "せ,E77", "あわじ,E78", "あきか,E79", 
			"ながか,E80", "ほ,E81", "おも,E82", "よのなかよ,E83", "ながら,E84", "よも,E85", "なげけ,E86", "む,E87", 
			"なにわえ,E88", "たま,E89", "みせ,E90", "きり,E91", "わがそ,E92", "よのなかは,E93", "みよ,E94", "おおけ,E95", 
			"はなさ,E96", "こぬ,E97", "かぜそ,E98", "ひとも,E99"
		}
	};
	/**
	 * Holds one label per card, indexed by card number minus one. The miss messages read it as
	 * kimari[ans-1].
	 */
	String[] kimari = {
			"あきの", "はるす", "あし", "たご", "おく", "かさ", "あまの", "わがい", "はなの", "これ", "わたのはらや", "あまつ", "つく", "みち", "きみがためは", "たち", "ちは", "す", "なにわが", "わび",
			"いまこ", "ふ", "つき", "この", "なにし", "おぐ", "みかの", "やまざ", "こころあ", "ありあ", "あさぼらけあ", "やまが", "ひさ", "たれ", "ひとは", "なつ",
			"しら", "わすら", "あさじ", "しの", "こい", "ちぎりき", "あい", "おおこ", "あわれ", "ゆら", "やえ", "かぜを", "みかき", "きみがためお", "かく", "あけ",
			"なげき", "わすれ", "たき", "あらざ", "め", "ありま", "やす", "おおえ", "いに", "よを", "いまは", "あさぼらけう", "うら", "もろ", "はるの", "こころに",
			"あらし", "さ", "ゆう", "おと", "たか", "うか", "ちぎりお", "わたのはらこ", "せ", "あわじ", "あきか", "ながか", "ほ", "おも", "よのなかよ", "ながら",
			"よも", "なげけ", "む", "なにわえ", "たま", "みせ", "きり", "わがそ", "よのなかは", "みよ", "おおけ", "はなさ", "こぬ", "かぜそ", "ひとも", "もも"
	};
	/**
	 * Holds the value token of each entry on the current page: "E" plus a card number for an
	 * answer, a page number for a link, or "" for a blank " , " slot. A selType 0 page holds 16
	 * entries of selection[0] and a selType 1 page holds 10 of selection[1], so page p starts at
	 * p*16 or p*10. For example, selType 1 page 1 covers selection[1][10..19].
	 */
	String[] selVal = new String[16];

	// 定数
	public static final int aX = 78;
	/**
	 * Top-left corner of the board. Slot i is drawn at aX+52*(i%16), aY+83*(i/16), giving 3 rows
	 * of 16 slots; columns 6 to 9 are never filled.
	 */
	public static final int aY = 72;

	// 変数
	int[] answer = new int[3], fudaAnswer = new int[48],
			fudaOrder = new int[100], fudaPlace = new int[48];
	/**
	 * question[k][j] is the j-th digit of column k. Each column gets phase+2 digits, so 7 entries
	 * cover phase up to 5, which is mode 3's phaseMax.
	 */
	int[][] question = new int[3][7];
	DecimalFormat df2 = new DecimalFormat("##0.00");
	/**
	 * playStatus values: -1 loading, 0 title, 1 intro, 2 memorizing, 3 locating or result, 4 list
	 * choice. timerCnt counts 100 ms ticks. targetY is the hovered slot (column+16*row) or -1.
	 * selArray is the current list page, and selType chooses the 16-entry or 10-entry layout.
	 */
	int ankiTime, ans, fudaSelectY, mode, mouseX, mouseY, phase, phaseIni,
			phaseMax, playStatus, preTargetY, qNum, remain, result, selArray,
			selStage = 1, selType, stage = 1, targetY, timerCnt;
	/**
	 * fudaCheck and fudaHide hold card indexes wrapped as "/n/". The slashes keep indexOf("/5/")
	 * from matching "/15/".
	 */
	String fudaCheck, fudaHide, preSel;
	/**
	 * isHint marks a slot chosen by the H key. isInMessageW is true while the cursor is over the
	 * message bar, and isPreInMessageW keeps its previous value so a change can be detected.
	 */
	boolean isHint, isInMessageW, isPreInMessageW;
	/**
	 * missZan is the number of misses left. missFlag is 1 (card not on the board) or 2 (wrong
	 * place) while a miss message is showing.
	 */
	int missZan, missFlag = 0;
	// table
	Group grp;
	Canvas canvas;
	GraphicsContext gc;
	Scene scene;
	// timer
	Timeline tl;
	// random
	Random rnd;
	/**
	 * Used only by cntTimer; tEnd holds the elapsed milliseconds, not an end time.
	 */
	long tStart, tEnd;

	// ------------------------------------------------------
	// main
	// ------------------------------------------------------
	private static int WINDOW_WIDTH = 988, WINDOW_HEIGHT = 652;

	public static void main(String[] args) {
		launch(args);
	}

	// ------------------------------------------------------
	// start
	// ------------------------------------------------------
	public void start(Stage primaryStage) throws Exception {

		// ゲーム初期化(共通)-------------------------------------
		// 変数
		mode = 1;
		// targetY starts at -1 so the intro timer runs before the mouse ever moves.
		selType = 0;
		targetY = preTargetY = -1;
		// phaseIni 1 is the normal start. The "super" variants start at phase 4 in mode 1 or phase
		// 5 in mode 3.
		phaseIni = 1;
		missFlag = 0;
		fudaCheck = "";

		// ランダム generate
		rnd = new Random(Instant.now().getNano());

		// window 全体設定 ---------------------------------------
		primaryStage.setTitle("競技かるたフラッシュ暗記(Version 1.1.0)");
		primaryStage.initStyle(StageStyle.UTILITY);
		primaryStage.centerOnScreen();
		primaryStage.setResizable(false);
		// Stopping the timeline on close keeps runGame from firing after the window goes away.
		primaryStage.setOnCloseRequest(e -> {
			cleanup();
		});

		// group 生成 --------------------------------------------
		grp = new Group();
		grp.setStyle("-fx-background-color: #EEBBCB;");

		// canvas 生成 ------------------------------------- -----
		canvas = new Canvas(WINDOW_WIDTH, WINDOW_HEIGHT);
		canvas.setFocusTraversable(true); // キーイベントを受け取る
		canvas.setOnMousePressed(e -> mousePressed(e)); // マウスボタンが押された時の処理
		canvas.setOnMouseMoved(e -> mouseMoved(e)); // マウスを移動した時の処理
		canvas.setOnKeyPressed(e -> keyPressed(e)); // キーボードが押された時の処理

		// This one context is shared by every draw and drawWindow call.
		gc = canvas.getGraphicsContext2D();
		gc.setFont(Font.font("MS Mincho", 16));
		grp.getChildren().add(canvas);

		// 標札初期化
		setPlayStatus(-1, true);

		// Scene 生成 --------------------------------------------
		scene = new Scene(grp, WINDOW_WIDTH, WINDOW_HEIGHT);
		primaryStage.setScene(scene);
		primaryStage.show();

		// タイマーの設定 (100毎) ---------------------------------
		tl = new Timeline(new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				runGame();
			}
		}));
		// Runs until cleanup stops it, so runGame is the only periodic driver of the game.
		tl.setCycleCount(Timeline.INDEFINITE);
		tl.play();
	}

	// ------------------------------------------------------
	// main loop
	// ------------------------------------------------------
	public void runGame() {
		// Resources load on the first tick, after the window already shows "(Now Loading...)".
		if (playStatus == -1) {
			// 音声・画像 読み込み ------------------------------------
			for (int k = 0; k < 100; k++) {
				// Image k holds file k+1, so a slot storing card+1 draws fudaImg[fudaPlace[i]-1].
				fudaImg[k] = new Image("image/" + (k + 1) + "_r.GIF");
			}
			toriAC = new AudioClip(this.getClass().getResource("tori.wav").toString());
			miss2AC = new AudioClip(this.getClass().getResource("miss2.wav").toString());
			endAC = new AudioClip(this.getClass().getResource("end.wav").toString());
			missAC = new AudioClip(this.getClass().getResource("miss.wav").toString());
			setPlayStatus(0, true);
		}

		if (playStatus == 0) {
			// 標札 -------------------------------------------------
			draw();
		} // playStatus 0

		else if (playStatus == 1) {

			// 準備(開始時1回だけ)-------------------------------------
			if (timerCnt == 0) {
				// 変数
				missZan = (phase + 1) / 2;
				// missZan was just set to (phase+1)/2: phases 1 and 2 allow 1 miss, 3 and 4 allow
				// 2, and 5 allows 3. remain counts the face-up cards to memorize: 2*phase in mode
				// 1, and phase+1 in mode 2 (the moved card plus the new ones).
				if (mode == 1) {
					remain = phase * 2;
				} else if (mode == 2) {
					remain = phase + 1;
				}
				if (mode == 3) {
					qNum = 0;
					// 暗唱時間(タイマー回数)
					ankiTime = (11 - stage) * 5 + 3;
					// (11-stage)*5+3 ticks per digit. Stage 1 gives 53 ticks (5.3 s) and stage 11
					// gives 3. From stage 12 the value is negative and is raised to 1.
					if (ankiTime < 0) {
						ankiTime = 1;
					}
					// Mode 3 runs five phases per stage; the other modes run four.
					phaseMax = 5;
				} else {
					// 暗唱時間(タイマー回数)
					ankiTime = (int) ((10 - (stage - 1)) * remain * (1 + (phase - 1) * 0.4));
					// The total memorizing time scales with stage, card count and phase. For
					// example, mode 1 stage 1 phase 2 has remain 4 and gets (int)(10*4*1.4) = 56
					// ticks.
					phaseMax = 4;
				}

				// Drawn after ankiTime is set, because the intro line only appears when ankiTime >
				// 0.
				draw();
			}

			// In modes 1 and 2 the countdown pauses while the cursor is on the board outside the
			// message bar. timerCnt then stays 0, so the setup above and its draw repeat every
			// tick until the cursor leaves.
			if (targetY == -1 || isInMessageW || mode == 3) {
				timerCnt++;
			}

			// ステージ表示が15回(1.5秒)を超えたら暗記開始
			if (timerCnt > 15) {
				timerCnt = 0;
				// No draw here: the status 2 block below is a separate if, so it runs in this same
				// tick and draws the board.
				setPlayStatus(2, false);
			}
		} // playStatus 1

		if (playStatus == 2) {

			// 1回目のみ(タイマー回数 0) --------------------------
			if (timerCnt == 0) {

				// モード3の場合
				if (mode == 3 && qNum == 0) {

					// Each of the 3 columns gets phase+2 digits from 1 to 9, and answer[k]
					// accumulates their sum.
					for (int k = 0; k < 3; k++) {
						answer[k] = 0;
						for (int j = 0; j < (phase + 2); j++) {
							int value = rnd.nextInt(9) + 1;
							question[k][j] = value;
							answer[k] += value;
						}
					}
				} else {
					// 100枚の順番を決める ------------------------------------
					for (int k = 0; k < 100; k++) {
						fudaOrder[k] = k;
					}
					// Swaps each position with a random one, so fudaOrder stays a permutation of
					// 0..99.
					for (int k = 0; k < 100; k++) {
						int l = rnd.nextInt(100);
						int j = fudaOrder[k];
						fudaOrder[k] = fudaOrder[l];
						fudaOrder[l] = j;
					}
					// Cleared here so that only the mode 2 branch below can mark cards as hidden.
					fudaHide = "";
				}

				if (mode == 2) {
					// 前のphaseのカードをランダムに後方へ移動
					cards = new ArrayList<>();
					cardKeys = new ArrayList<>();
					// Later mode 2 phases rebuild the board from the previous phase's answered
					// slots, which are all filled once that phase was cleared.
					if (phase > 1) {
						for (int k = 0; k < 48; k++) {
							fudaPlace[k] = fudaAnswer[k];
						}
						// かるたを(phase-2)枚取り除く
						for (int k = 0; k < (phase - 2); k++) {
							// Takes the innermost card of a run that starts at a random row end,
							// and empties that slot.
							int j = decideTargetPlace(0);
							fudaCheck = fudaCheck + "/" + fudaOrder[j] + "/";
							fudaPlace[j] = 0;
						}
						// 1枚だけ後方へ持っていく(phase-1)
						int j = decideTargetPlace(0);
						// Keeps one card to move, keyed "row,half". For example, slot 37 gives
						// "2,0" (37/16 = 2, and 37%16 = 5, so 5/8 = 0).
						cards.add(String.valueOf(fudaPlace[j] - 1));
						// キー情報を記録
						cardKeys.add(j / 16 + "," + j % 16 / 8);
						fudaPlace[j] = 0;
						// The cards still left stay where they are but are listed in fudaHide, so
						// memorizing shows them face down.
						for (int k = 0; k < 48; k++) {
							if (fudaPlace[k] > 0) {
								fudaHide = fudaHide + "/" + (fudaPlace[k] - 1) + "/";
							}
						}
					}

					// 後方へ移動
					for (int k = 0; k < cards.size();) {
						int m, l;
						do {
							m = rnd.nextInt(3);
							l = rnd.nextInt(2);
						} while ((m + "," + l).equals(cardKeys.get(k)));
						// Starts at the row's left end stepping right, or at its right end (column
						// 15) stepping left, and walks to the first empty slot.
						m = m * 16;
						int n = 1;
						if (l == 0) {
							// 左側へ移動
						} else {
							// 右側へ移動
							m = m + 15;
							n = -1;
						}
						while (fudaPlace[m] > 0) {
							m = m + n;
						}
						// A landing in columns 6 to 9 retries without k++, drawing a new row and
						// end.
						if (m % 16 >= 6 && m % 16 <= 9) { // 中央ならやり直し
							continue;
						}
						// Stores card+1 so that 0 can mean an empty slot.
						fudaPlace[m] = Integer.parseInt(cards.get(k)) + 1;
						k++;
					}

					// キー情報
					cardKeys = new ArrayList<>();
					if (phase > 1) {
						remain = phase;
					}
				}

				if (mode != 3) {
					// ランダムにremain枚競技位置に持っていく -------------------
					cards = new ArrayList<>();
					// In mode 1, cardKeys holds the first phase cards of the cleared set, which
					// carry into the new set ahead of the new picks.
					for (int k = 0; k < cardKeys.size(); k++) {
						cards.add(cardKeys.get(k));
					}
					// Walks fudaOrder, skipping cards already carried or already recorded in
					// fudaCheck this stage. Each pick is recorded, so a stage repeats no card
					// until fudaCheck is cleared at the next stage or on game over.
					for (int k = 0, l = cardKeys.size(); l < remain; k++) {
						while (true) {
							if (cardKeys.indexOf(String.valueOf(fudaOrder[k])) == -1) {
								if (fudaCheck.indexOf("/" + fudaOrder[k] + "/") == -1) {
									break;
								}
							}
							k++;
						}
						cards.add(String.valueOf(fudaOrder[k]));
						fudaCheck = fudaCheck + "/" + fudaOrder[k] + "/";
						l++;
					}

					// Mode 1 and mode 2 phase 1 start from an empty board. Later mode 2 phases
					// keep their hidden and moved cards. Answers are always reset.
					for (int j = 0; j < 48; j++) {
						if (mode == 1 || phase == 1) {
							fudaPlace[j] = 0;
						}
						fudaAnswer[j] = 0;
					}
					// 競技位置を決める
					for (int j = 0; j < remain;) {
						// Each pick is the first empty slot inward from a random row end. Picks in
						// the centre columns are discarded and retried.
						int k = decideTargetPlace(1);
						if ((k % 16) < 6 || (k % 16) > 9) { // 中央はskip
							fudaPlace[k] = Integer.parseInt(cards.get(j)) + 1;
							j++;
						}
					}
					// remain now counts every card to locate. For example, mode 2 phase 2 has 1
					// hidden + 1 moved + 2 new = 4 = phase*2.
					remain = phase * 2;
				}
				draw();
			}

			timerCnt++;

			// 暗唱確認 -------------------------------------------
			if (timerCnt > ankiTime || (mode != 3 && targetY != -1)) {
				fudaSelectY = -1;
				result = 0;
				System.out.println("result:" + result);
				// モード3
				if (mode == 3 && qNum != phase + 1) {
					draw();
				} else {
					timerCnt = 0;
					setPlayStatus(3, true);
				}
			}
		} // playStatus 2

		if (playStatus == 3) {

			// 暗唱確認前 ----------------------------------------
			if (result == 0) {

				// A miss message stays up for 6 ticks and then costs one miss.
				if (missFlag > 0) {
					timerCnt++;

					if (timerCnt > 5) {
						timerCnt = 0;
						missFlag = 0;
						missZan--;
						draw();
					}
				}
			} else {
				if (result == 1) {
					// Mode 1 phases before the last one advance on their own after about 1 s.
					// Every other clear waits for a click, which sets timerCnt to 11.
					if (mode == 1 && phase != phaseMax) {
						timerCnt++;
					}

					// all success実行
					if (timerCnt > 10) {
						cardKeys = new ArrayList<>();
						phase = phase + 1;
						// Passing phaseMax moves to the next stage at phaseIni and clears
						// fudaCheck, so cards may repeat.
						if (phase > phaseMax) {
							stage = stage + 1;
							phase = phaseIni;
							fudaCheck = "";
						} else {
							if (mode == 1) {
								// Mode 1 keeps the first phase cards of the cleared set. For
								// example, after phase 2 (4 cards) the next phase keeps 3 and
								// status 2 adds 3 new ones, making 6.
								for (int k = 0; k < phase; k++) {
									cardKeys.add(cards.get(k));
								}
							}
						}
					}
				}

				if (timerCnt > 10) {
					timerCnt = 0;
					// Game over restarts at selStage, which selectAnswer may have lowered by one,
					// and clears the mode 3 sums.
					if (result == 2) {
						stage = selStage;
						phase = phaseIni;
						cardKeys = new ArrayList<>();
						fudaCheck = "";
						for (int k = 0; k < 3; k++) {
							answer[k] = 0;
						}
					}
					result = 0;
					System.out.println("result:" + result);
					// Setting ankiTime to 0 makes the status 1 draw show no stage line until
					// runGame recomputes the time.
					ankiTime = 0;
					setPlayStatus(1, true);
				}
			}
		} // playStatus 3

	}

	// ------------------------------------------------------
	// かるたの位置を決定する
	// argument kind: 0=かるたが並ぶ列の最も内側の位置, 1=かるたがない位置
	// ------------------------------------------------------
	public int decideTargetPlace(int kind) {
		int k, l, m;

		// Picks row m (0..2) and end k: 0 starts at column 0 and steps right, 1 starts at column
		// 15 and steps left. For kind 0 it keeps drawing until that end slot holds a card, so some
		// row end must be occupied.
		do {
			m = rnd.nextInt(3);
			k = rnd.nextInt(2);
			m = m * 16;
			l = 1;
			if (k == 0) {
				// 左側へ移動
			} else {
				// 右側へ移動
				m = m + 15;
				l = -1;
			}
		} while (kind == 0 && fudaPlace[m] == 0);

		// 既にいるなら先頭までループ
		while (true) {
			// Kind 0 stops on the last card before a gap; kind 1 stops on the first empty slot.
			// For example, with row 1 holding cards in 16, 17 and 18 and slot 19 empty, kind 0
			// returns 18 and kind 1 returns 19.
			if (kind == 0 && fudaPlace[m + l] == 0) {
				break;
			}
			if (kind == 1 && fudaPlace[m] == 0) {
				break;
			}
			m = m + l;
		}

		return m;

	}

	// ------------------------------------------------------
	// 描画
	// ------------------------------------------------------
	public void draw() {
		int i, slot, k;
		String text;

		// 全体を背景色でclear ----------------------------------

		gc.setFill(Color.rgb(170, 187, 153));
		// Every call repaints everything from the current state; nothing carries over from the
		// previous frame.
		gc.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);

		// ボード ---------------------------------------------
		gc.setStroke(Color.BLACK);
		gc.strokeRect(aX, aY, 832, 508);

		// MAX位置の印
		if (playStatus >= 2) { // 暗唱中は無し
			// Mode 1 outlines the six slots at each end of each row: vertical lines at
			// aX+52..aX+312 and aX+520..aX+780, and horizontal lines at each row's top and at 73
			// px below it.
			if (mode == 1) {
				gc.setStroke(Color.BLACK);
				for (i = 0; i < 2; i++) {
					for (k = 0; k < 6; k++) {
						for (int j = 0; j < 3; j++) {
							gc.strokeLine(aX + 52 + k * 52 + i * 468,
											aY + j * 83, aX + 52 + k * 52 + i * 468,
											aY + j * 83 + 73);
						}
					}
				}
				for (i = 0; i < 2; i++) {
					for (k = 0; k < 3; k++) {
						gc.strokeLine(aX + i * 520, aY + k * 83, aX + 312 + i * 520, aY + k * 83);
						gc.strokeLine(aX + i * 520, aY + k * 83 + 73, aX + 312 + i * 520, aY + k * 83	+ 73);
					}
				}
			}
		}

		if (playStatus >= 2) {
			// すでに競技中
			if (mode == 3) {
				gc.setFont(Font.font("MS Mincho", FontWeight.BOLD, 24));
				for (i = 0; i < 3; i++) {
					gc.setFill(qColor[i]);
					gc.fillRect(aX + 244 + 156 * i, aY + 83, 52, 73);
					text = "";
					// Shows the current digit while it is being shown, "?" before the player
					// reveals the sums, and the sums afterwards. Zeroed sums after a game over
					// leave the box empty.
					if (playStatus == 2 && timerCnt <= ankiTime) {
						text = String.valueOf(question[i][qNum]);
					} else if (playStatus == 3 && result == 0) { // 正誤選択前
						text = "?";
					} else if ((playStatus == 3 && result != 0) || playStatus == 4) {
						if (answer[i] != 0) {
							text = String.valueOf(answer[i]);
						}
					}
					gc.setFill(Color.BLACK);
					gc.fillText(text, aX + 258 + 156 * i, aY + 122);
				}
				gc.setFont(Font.font("MS Mincho", 16));
				// This block gives draw a side effect that runGame relies on: it plays the sound
				// on the first tick of each digit, then advances qNum and resets timerCnt once the
				// digit's time has passed.
				if (playStatus == 2) {
					if (timerCnt == 0) {
						toriAC.play();
					} else if (timerCnt > ankiTime) {
						timerCnt = 0;
						qNum++;
					}
				}
			}

			// 各かるたの絵
			else {
				for (i = 0; i < 48; i++) {
					// Face down means hidden during memorizing, or any unanswered card in mode 2
					// after it. For an empty slot, fudaPlace-1 is -1, which is never listed in
					// fudaHide.
					if (((playStatus == 2 && fudaHide.indexOf("/" + (fudaPlace[i] - 1) + "/") >= 0)
							|| (playStatus >= 3 && result != 2 && mode == 2 && fudaPlace[i] > 0))
							&& fudaAnswer[i] == 0) {
						// 暗唱時間 ほぼ裏
						gc.setFill(Color.GREEN);
						gc.fillRect(aX + 52 * (i % 16) + 1, aY + 83 * (i / 16) + 1, 51, 72);

					} else if (((playStatus == 2 && fudaHide.indexOf("/" + (fudaPlace[i] - 1) + "/") == -1)
								|| (playStatus == 3 && result == 2)) && fudaPlace[i] > 0
								|| (playStatus >= 3 && fudaAnswer[i] > 0)) {
						// 暗唱時間 表
						if (fudaAnswer[i] > 0) {
							gc.setFill(Color.LIGHTGRAY);
						} else {
							if (result == 2) {
								gc.setFill(Color.ORANGE);
							} else {
								gc.setFill(Color.WHITE);
							}
						}
						gc.fillRect(aX + 52 * (i % 16), aY + 83 * (i / 16), 51, 73);
						gc.drawImage(fudaImg[fudaPlace[i] - 1], aX + 52 * (i % 16), aY + 83 * (i / 16));
					}
				}
			}
		}

		// かるたタッチ選択
		if (playStatus >= 3 && mode != 3) {
			if (result == 0) {
				// Uses the same slot test as mousePressed: not in the centre, occupied in mode 2,
				// and not yet answered. A slot already chosen (fudaSelectY) overrides the hovered
				// one.
				if (targetY != -1 && (targetY % 16 < 6 || targetY % 16 > 9)
						&& (mode != 2 || fudaPlace[targetY] != 0) && fudaAnswer[targetY] == 0
						|| this.fudaSelectY != -1) {
					if (playStatus == 3) { // 未選択
						gc.setFill(Color.YELLOW);
					} else { // 選択済 fudaSelectY
						gc.setFill(Color.CYAN);
					}
					if (this.fudaSelectY != -1) {
						slot = this.fudaSelectY;
					} else {
						slot = targetY;
					}
					gc.fillRect(aX + 52 * (slot % 16) + 1, aY + 83 * (slot / 16) + 1, 51, 72);
				}
			}
		}

		// メッセージ欄
		if (mode == 1) {
			gc.setFill(Color.BLACK);
		} else	if (mode == 2) {
			gc.setFill(Color.BLUE);
		} else {
			gc.setFill(Color.BLUEVIOLET);
		}
		gc.fillRect(206, 311, 576, 30);
		gc.setFill(Color.WHITE);

		// 標札 ------------------------------------------------
		if (playStatus == -1) {
			drawWindow("(Now Loading...)");
		}
		else if (playStatus == 0) {

			// "超" marks a run that starts at a later phase (phaseIni other than 1), and the stage
			// number shows when it isn't 1.
			text = "競技かるた";
			if (phaseIni != 1) {
				text = text + "超";
			}
			text = text + "フラッシュ暗記";

			if (selStage != 1) {
				text = text + "(" + selStage + ")";
			}
			text = text + "【クリックでスタート、";

			if (mode == 1) {
				text = text + "[B][C]";
			} else if (mode == 2) {
				text = text + "[A][C]";
			} else {
				text = text + "[A][B]";
			}
			text = text + "でモード切替】";

			drawWindow(text);

		} // playStatus 0

		// 問題事前表示
		else if (playStatus == 1 && ankiTime > 0) {
			text = "STAGE " + stage + "-" + phase + ": ";
			// マウス位置によるお知らせ
			if (targetY != -1 && !isInMessageW && mode != 3) {
				// Replaces the stage line while the countdown is paused by the cursor on the
				// board.
				text = "【マウスカーソルを相手陣外に置くと再開します】";
			} else if (mode == 3) {
				text = text + (phase + 2) + "個の足し算を3組同時にせよ！" + "(" + (float) (ankiTime / 10.0) + "秒間隔)";
			} else {
				if (mode == 1 || (mode == 2 && phase == 1)) {
					text = text + remain;
				} else {
					text = text + remain + "(+" + (phase - 1) + ")";
				}
				text = text + "枚を" + (float) (ankiTime / 10.0) + "秒で暗記せよ！";
			}
			drawWindow(text);
		}

		// 暗唱中
		else if (playStatus == 2) {
			if (mode == 3) {
				drawWindow("出題中…");
			} else {
				drawWindow("暗記中…【マウスカーソルを相手陣内に入れるとスキップされます】");
			}
		}

		// 暗唱確認表示
		else if (playStatus == 3) {

			// 正解
			if (result == 1) {

				String info = "";
				// Matches runGame: only non-final mode 1 phases advance without a click.
				if (mode == 1 && phase != phaseMax) {
					info = "";
				} else {
					info = "【クリックで続行】";
				}

				text = "STAGE " + stage + "-" + phase + " クリア！" + info;

				drawWindow(text);

			} else if (result == 2) {

				text = "GAME OVER...【クリックでSTAGE " + selStage + "-" + phaseIni + "から、";

				if (mode == 1) {
					text = text + "[B][C]";
				} else if (mode == 2) {
					text = text + "[A][C]";
				} else {
					text = text + "[A][B]";
				}

				text = text + "でモード切替】";
				drawWindow(text);

			} else if (missFlag == 1) {
				String suf = "";
				if (mode == 2) {
					suf = "で";
				}
				// kimari[ans-1] names the card the player just picked.
				text = "「" + kimari[ans-1] + "」" + suf + "はありません！";
				drawWindow(text);

			} else if (missFlag == 2) {
				text = "「" + kimari[ans-1] + "」" + "は場所が違います！";
				drawWindow(text);

			} else {	// "場所をクリック"
				String hint = "";
				// The H hint is offered only under the same conditions keyPressed checks.
				if (mode == 1 && remain > 1) {
				  hint = "【[H]キーで場所をランダム選択】";
				}
				if (mode == 3) {
					drawWindow("答えを導け！" + "【クリックで解答表示】");
				} else {
					drawWindow("札の場所をクリックせよ！" + hint);
				}
			}

		} // playStatus 3

		// 選択
		else if (playStatus == 4) {
			if (mode == 3) {
				drawWindow("解答の正誤を選択せよ！");
			} else {
				drawWindow("札を解答せよ！【クリックで解答方法変更】");
			}
		}

		// ステージ情報
		if (playStatus >= 3) {
			// Red warns that one more miss ends the game.
			if (missZan == 0) {
				gc.setFill(Color.RED);
			} else {
				gc.setFill(Color.BLACK);
			}

			// In mode 3 the verdict buttons cover this spot, so the stage line is skipped.
			if (!(playStatus == 4 && mode == 3)) {
				gc.fillText("STAGE " + stage + "-" + phase, 82, 332);
			}

			if (mode != 3) {
				gc.fillText("札残:" + remain + "、ﾐｽ残:" + missZan, 786, 332);
			}
		}

		// 選択木 --------------------------------------------
		if (playStatus == 4) {

			// モード3
			if (mode == 3) {
				for (i = 0; i < 2; i++) {
					gc.setFill(aColor[i]);
					gc.fillRect(aX + 2 + i * 704, 314, 124, 24);
					gc.setFill(Color.WHITE);
					if (i == 0) {
						gc.fillText("正解【[←]ｷｰ】", 82, 332);
					} else {
						gc.fillText("不正解【[→]ｷｰ】", 786, 332);
					}
				}
			}

			// 通常モード
			else {
				// 選択肢の文字を表示
				for (i = 0; i < 16 - selType * 6; i++) {
					// The entry index is page*16 or page*10 plus i. For example, selType 0 page 2
					// entry 3 reads selection[0][35].
					tokenizer = new StringTokenizer(selection[selType][selArray * (16 - selType * 6) + i], ",");

					text = tokenizer.nextToken();

					// Blank " , " entries split into " " and " ", and leave selVal[i] empty so
					// clicks skip them.
					if (!text.equals(" ")) { // "　 ," skip

						selVal[i] = tokenizer.nextToken();

						// Values not starting with "E" are page links, shown in 【】.
						if (!selVal[i].substring(0, 1).equals("E")) {
							text = "【" + text + "】";
						}

						if (selType == 1) {
							text = "[" + i + "]:" + text;
						}

						// 選択肢枠
						gc.setFill(Color.YELLOW);
						// selType 0 lays entries out in 4 rows by 4 columns; selType 1 uses 5 rows
						// by 2 columns shifted 182 px right. For example, selType 0 entry 6 is
						// column 1, row 2, at x aX+260, y aY+345.
						gc.fillRect(aX + selType * 182 + 182 * (i / (4 + selType)) + 78, aY + 213
								+ 30 * (i % (4 + selType)) + 72, 140, 25);

						// 選択肢文字
						gc.setFill(Color.BLACK);
						gc.fillText(text, aX + selType * 182 + 182 * (i / (4 + selType)) + 78, aY + 233
										+ 30 * (i % (4 + selType)) + 72);

					} else {
						selVal[i] = "";
					}

				}

				// 戻る
				if (!isHint || selArray != 0) {
					// 選択肢枠
					gc.setFill(Color.YELLOW);
					gc.fillRect(aX + selType * 182 + 78, aY + 333 + selType * 30 + 72, 140, 25);

					// 選択肢文字
					gc.setFill(Color.BLACK);
					text = "";
					if (selType == 1) {
						text = "[.]:";
					}
					gc.fillText(text + "戻る", aX + selType * 182 + 78, aY + 353 + selType * 30 + 72);
				}
			}

		} // playStatus 4
	}

	// ------------------------------------------------------
	// mousePressed
	// ------------------------------------------------------
	public void mousePressed(MouseEvent event) {

		// A click on the message bar acts like the S key.
		if (isInMessageW) {
			pushCenterBar();
		}

		else if (playStatus == 3 && mode != 3 && result == 0 && targetY != -1 && (targetY % 16 < 6 || targetY % 16 > 9)
				&& fudaAnswer[targetY] == 0 && (mode != 2 || (mode == 2 && fudaPlace[targetY] != 0))) {
			// Remembers the clicked slot and opens the list at page 0 with an empty page stack.
			fudaSelectY = targetY;
			preSel = "";
			selArray = 0;
			isHint = false;
			setPlayStatus(4, true);
		}

		// 選択中
		else if (playStatus == 4) {
			// モード3
			if (mode == 3) {
				// These are the same rectangles draw paints for the two verdict buttons.
				if (mouseX >= aX + 2 && mouseX < aX + 2 + 124 && mouseY >= 314 && mouseY < 314 + 24) {
					answerQuestion(0);
				} else if (mouseX >= aX + 706 && mouseX< aX + 706 + 124 && mouseY >= 314 && mouseY < 314 + 24) {
					answerQuestion(1);
				}
			}

			else {
				// The entry hit test runs when the click misses the back button, or when no back
				// button is shown (a hint on page 0).
				if ((isHint && selArray == 0) || (mouseX < aX + selType * 182 + 78
						|| mouseX >= aX + 140 + selType * 182 + 78 || mouseY < aY + 333 + selType * 30 + 72
						|| mouseY >= aY + 358 + selType * 30 + 72)) {
					for (int i = 0; i < 16 - selType * 6; i++) {
						if (!selVal[i].equals("")) {
							if (mouseX >= aX + selType * 182 + 182 * (i / (4 + selType)) + 78
									&& mouseX < aX + 140 + selType * 182 + 182 * (i / (4 + selType)) + 78
									&& mouseY >= aY + 213 + 30 * (i % (4 + selType)) + 72
									&& mouseY < aY + 238 + 30 * (i % (4 + selType)) + 72) {
								if (selVal[i].substring(0, 1).equals("E")) {
									selectAnswer(i);
								} else if (!selVal[i].equals(" ")) {
									// Pushes the current page before following a link. For
									// example, "0, " becomes "0,3, " when leaving page 3. trim
									// drops the trailing space so each number parses cleanly
									// later.
									preSel = preSel.trim() + selArray + ", ";
									selArray = Integer.parseInt(selVal[i]);
								}
								break;
							}
						}
					}
				} else {
					// A click on the back button goes back one page, or drops the selection when
					// already on page 0.
					selectAnswer(-1);
				}
			}
		}

		draw();
	}

	// ------------------------------------------------------
	// mouseMoved
	// ------------------------------------------------------
	public void mouseMoved(MouseEvent event) {
		// Scene coordinates match canvas coordinates here because the canvas fills the scene at
		// the origin. The redraw happens only when the hovered slot or the bar state changes.
		mouseX = (int) event.getSceneX();
		mouseY = (int) event.getSceneY();
		getTargetPosition();
		if (targetY != preTargetY || isInMessageW != isPreInMessageW) {
			draw();
		}
	}

	// ------------------------------------------------------
	// keyPressed
	// ------------------------------------------------------
	public void keyPressed(KeyEvent event) {
		// Letter and digit keys are read from their text; arrow keys have no text, so they are
		// read from their code.
		String key = event.getText();
		KeyCode code = event.getCode();

		// センターバー押下と同じ処理
		if (key.equals("s")) {
			pushCenterBar();
		}

		// 開始前・終了時モード選択
		else if (playStatus == 0 || (playStatus == 3 && result == 2)) {
			// Keys 1 to 9 choose the starting stage. The string compare works because the key text
			// is a single character.
			if (key.compareTo("1") >= 0 && key.compareTo("9") <= 0) {
				selStage = Integer.parseInt(key);
			} else if (key.equals("a") || key.equals("b") || key.equals("c")) {
				if (key.equals("a")) {
					mode = 1;
				} else if (key.equals("b")) {
					mode = 2;
					phaseIni = 1;
				} else {
					mode = 3;
					// Mode 3's "super" start is phase 5 and the other modes' is 4, so switching
					// modes converts between the two. Mode 2 always starts at phase 1.
					if (phaseIni == 4) {
						phaseIni = 5;
					}
				}
				if (mode != 3 && phaseIni == 5) {
					phaseIni = 4;
				}
				selStage = 1;
				draw();
			}
			// 超版切替
			else if (key.equals("f")) {
				if (mode == 1) {
					// F toggles phaseIni between 1 and 4 in mode 1 and between 1 and 5 in mode 3;
					// mode 2 is unaffected.
					phaseIni = 5 - phaseIni;
				} else {
					if (mode == 3) {
						phaseIni = 6 - phaseIni;
					}
				}
			}

		}

		// 場所クリック時ヒント
		else if (playStatus == 3 && mode == 1 && key.equals("h") && remain > 1) {
			// Picks the r-th unanswered card on the board, retrying while that card is in
			// fudaHide. The loop ends once setPlayStatus moves to status 4.
			while (true) {
				int r = rnd.nextInt(remain);
				int l = 0;
				for (int k = 0; k < 48; k++) {
					if (fudaPlace[k] > 0 && fudaAnswer[k] == 0) {
						if (r == l) {
							if (fudaHide.indexOf("/" + (fudaPlace[k] - 1) + "/") == -1) {
								fudaSelectY = k;
								preSel = "";
								selArray = 0;
								isHint = true;
								setPlayStatus(4, true);
							}
							break;
						}
						l++;
					}
				}
				if (playStatus != 3) {
					break;
				}
			}
		}

		// 選択肢選択中(モード3)
		else if (playStatus == 4 && mode == 3) {
			if (code == KeyCode.LEFT) {
				answerQuestion(0);
			} else if (code == KeyCode.RIGHT) {
				answerQuestion(1);
			}
		}

		// 選択肢選択中(モード3以外)
		else if (playStatus == 4 && mode != 3) {
			if (selType == 1) {
				// Digit keys pick entry 0 to 9 of a selType 1 page, the same as clicking it.
				if (key.compareTo("0") >= 0 && key.compareTo("9") <= 0) {
					int index = Integer.parseInt(key);
					if (selVal[index].substring(0, 1).equals("E")) {
						selectAnswer(index);
					} else if (!selVal[index].equals(" ")) {
						preSel = preSel.trim() + selArray + ", ";
						selArray = Integer.parseInt(selVal[index]);
						draw();
					}
				} else if (!isHint || selArray != 0) {
					if (key.equals(".")) { // cancel
						selectAnswer(-1);
					}
				}
			}
		}

		// Redraws after every key, so branches that don't draw themselves still show their
		// changes.
		draw();
	}

	// ------------------------------------------------------
	// pushCenterBar
	// ------------------------------------------------------
	public void pushCenterBar() {

		// スタート
		if (playStatus == 0) {
			// Starts a run at the chosen stage and phaseIni with no cards carried over.
			stage = selStage;
			phase = phaseIni;
			result = 0;
			System.out.println("result:" + result);
			cardKeys = new ArrayList<>();
			ankiTime = 0;
			timerCnt = 0;
			setPlayStatus(1, true);
		}

		else if (playStatus == 3) {
			// In mode 3, S or a click reveals the sums and moves to the verdict buttons.
			if (mode == 3 && result == 0) {
				setPlayStatus(4, true);
			} else if ((result == 1 && ((phase == phaseMax) || mode != 1)) || result == 2) {
				// Setting 11 makes runGame's timerCnt > 10 checks pass on the next tick.
				timerCnt = 11;
			}
		}

		else if (playStatus == 4) {
			if (mode != 3) {
				// Switches layouts and returns to page 0, since page numbers differ between the
				// two tables.
				selType = 1 - selType;
				selArray = 0;
				preSel = "";
			}
		}
	}

	// ------------------------------------------------------
	// selectAnswer
	// ------------------------------------------------------
	public void selectAnswer(int selectIndex) {
		// cancel実行
		if (selectIndex == -1) {
			// On page 0, going back drops the chosen slot and returns to slot picking.
			if (selArray == 0) {
				fudaSelectY = -1;
				setPlayStatus(3, true);
			} else {
				// Pops the page stack. For example, "0,3, " splits into "0", "3", " ", so selArray
				// becomes 3 and preSel becomes "0, ".
				tokenizer = new StringTokenizer(preSel, ",");
				ArrayList<String> pages = new ArrayList<>();
				while (tokenizer.hasMoreTokens()) {
					pages.add(tokenizer.nextToken());
				}
				preSel = "";
				selArray = Integer.parseInt(pages.get(pages.size() - 2));
				for (int k = 0; k < pages.size() - 2; k++) {
					preSel = preSel + pages.get(k) + ", ";
				}
			}
		} else {
			// The value after "E" is a card number, the same scale as fudaPlace's card+1.
			ans = Integer.parseInt(selVal[selectIndex].substring(1));

			if (fudaPlace[fudaSelectY] == ans) { // 正解
				toriAC.play();
				fudaAnswer[fudaSelectY] = fudaPlace[fudaSelectY];
				remain--;

				if (remain == 0) {
					endAC.play();
					result = 1;
					System.out.println("result:" + result);
				}
			} else {
				// With no misses left the game ends, and the next run starts one stage lower when
				// stage > 1.
				if (missZan == 0) {
					missAC.play();
					result = 2;
					System.out.println("result:" + result);
					if (stage > 1) {
						selStage = stage - 1;
					}
				} else {
					miss2AC.play();
					System.out.println("miss2AC");
					// missFlag 1 means the card is not on the board. In mode 1 it becomes 2 if
					// that card sits unanswered in another slot. runGame clears the flag and takes
					// one miss after 6 ticks.
					missFlag = 1;
					if (mode == 1) {
						for (int k = 0; k < 48; k++) {
							if (fudaPlace[k] == ans) {
								if (fudaAnswer[k] == 0) {
									missFlag = 2;
									break;
								}
							}
						}
					}
				}
			}
			fudaSelectY = -1;
			// No draw here; the draw at the end of this method repaints.
			setPlayStatus(3, false);
		}
		draw();
	}

	// ------------------------------------------------------
	// answerQuestion(モード3時)
	// ------------------------------------------------------
	public void answerQuestion(int choice) {
		// choice 0 means the player reports the sums as right, which clears the stage; any other
		// value ends the game.
		if (choice == 0) {
			// 正解+ステージクリア
			endAC.play();
			result = 1;
			System.out.println("result:" + result);
		} else {
			// ゲームオーバー
			missAC.play();
			result = 2;
			System.out.println("result:" + result);
			if (stage > 1) {
				selStage = stage - 1;
			}
		}
		// Status 3 with a result set waits for pushCenterBar to set timerCnt to 11.
		setPlayStatus(3, true);
	}

	// ------------------------------------------------------
	// getTargetPosition
	// ------------------------------------------------------
	public void getTargetPosition() {
		int pos = 0;
		int bandTop = 0;

		float[] place = new float[2];
		int[] cell = new int[2];

		// The previous values are kept so mouseMoved can redraw only on a change.
		preTargetY = targetY;
		isPreInMessageW = isInMessageW;

		// This is the painted message bar, x 206..782 and y 311..341.
		if (mouseX >= aX + 128 && mouseX < 782 && mouseY >= 311 && mouseY < 311 + 30) {
			isInMessageW = true;
		} else {
			isInMessageW = false;
		}

		// Only the top 239 px of the board count as targets, covering the three slot rows.
		if (mouseX >= aX && mouseX < aX + 832 && mouseY >= aY && mouseY < aY + 239) {

			for (int j = 0; j < 34; j++) {
				// The board is split into 26 px half-columns. pos 3 (x from aX+52 to aX+78) gives
				// place[0] = 1.0 and pos 4 gives 1.5; both truncate to column 1.
				if (mouseX >= 26 * j - 26 + aX && mouseX < 26 * j + aX) {
					pos = j;
					break;
				}
			}

			// place[0] stays -1 when no vertical band matches, which leaves targetY at -1 as if the
			// cursor were off the board.
			place[0] = -1;
			// Bands split each 83 px row step, and a matching band sets place[1] in half-row
			// steps.
			for (int k = 0; k < 2; k++) {
				for (int j = -1; j < 7; j++) {
					if ((k == 0 && j == -1) || (k == 1 && j == 6)) {
						continue;
					}
					int base = (1 - k) * 269;
					if (j <= 0) {
						bandTop = base + j * 36;
					} else if (j % 2 == 0) {
						bandTop = (int) (base + (j * 0.5f * 83 - 10));
					} else {
						bandTop = (int) (base + (36 + 83 * (j * 0.5f - 0.5)));
					}

					// With base 0, bands cover 0..36 and 36..73 (row 0), 73..119 and 119..156 (row
					// 1), and 156..202 and 202..239 (row 2). So the 10 px gap under a card counts
					// toward the next row. For example, mouseY = aY+100 falls in band j=2 and
					// gives row 1.
					if (mouseY >= bandTop + aY && mouseY < bandTop + aY + (j <= 0 ? 36 : j % 2 == 0 ? (j == 6 ? 36 : 46) : 37)) {
						place[0] = (pos - 1) / 2f;
						place[1] = j * 0.5f;
						break;
					}
				}
				if (place[0] != -1) {
					break;
				}
			}

			// Clamps the column to at most 15 and the row to at most 2; negative values pass
			// through unchanged.
			for (int j = 0; j < 2; j++) {
				if (place[j] < 0) {
					cell[j] = (int) place[j];
				} else if (place[j] > 2+(1-j)*13) {
					cell[j] = 2 + (1 - j) * 13;
				} else {
					cell[j] = (int) place[j];
				}
			}

			// For example, mouseX = aX+130 gives pos 6, place[0] = 2.5 and column 2; with row 1
			// that gives targetY = 2 + 16 = 18.
			targetY = cell[0] + cell[1] * 16;
		} else {
			targetY = -1;
		}
	}

	// ------------------------------------------------------
	// drawWindow
	// ------------------------------------------------------
	public void drawWindow(String text) {
		// Centres the text in the 576 px bar at 8 px per byte of the platform default charset. For
		// example, 40 bytes gives an offset of (72-40)*4 = 128, so x = 334.
		gc.fillText(text, aX + 128 + (72 - text.getBytes().length) * 4, 332);
	}

	// ------------------------------------------------------
	// cleanup (ゲーム終了)
	// ------------------------------------------------------
	public void cleanup() {
		// Clearing tl makes a repeated close request skip the stop.
		if (tl != null) {
			tl.stop();
			tl = null;
		}
	}

	// ------------------------------------------------------
	// playStatus設定
	// ------------------------------------------------------
	public void setPlayStatus(int playStatus, boolean draw) {
		// The state change is logged, and the draw is optional for callers that draw soon anyway.
		this.playStatus = playStatus;
		System.out.println("playStatus: " + playStatus);
		if (draw) {
			draw();
		}
	}

	// ------------------------------------------------------
	// cntTimer
	// type: 0=start, 1=end
	// ------------------------------------------------------
	public void cntTimer(int type) {
		// Timer処理
		if (type == 0) {
			// Type 0 records the start time; any other type prints the seconds elapsed since then,
			// formatted like "2.35".
			tStart = System.currentTimeMillis();
		} else {
			tEnd = System.currentTimeMillis() - tStart;
			System.out.println("<< Time: " + df2.format(tEnd/1000.0) + ">>");
		}
	}
}
