/*
 * Shows the mode menu and, on first launch, walks the player through a chain of dialogs driven by
 * GUI events. init stops gameplay and title music, starts menu music and adds a background and the
 * ModeSelectScreen, whose buttons the tour later points at. onStart opens the welcome dialog when
 * the "first_run_done" setting is "False". Each dialog's close, yes or no action dispatches a
 * message that handleMessage turns into the next dialog. Colorblind and tour answers branch the
 * chain, which ends at first_run_tour_done by saving "first_run_done" as "True".
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;

public final class ModeSelectScene extends Scene {
	public ModeSelectScene() {
		super("SceneModeSelect");
		this.clearScreen = false;
	}

	/**
	 * Created in init; the tour reads its five mode buttons for their bounds and positions, so
	 * init must run before first_run_tour_start.
	 */
	private ModeSelectScreen modePanel;
	private boolean preferPuzzles = true;
	/**
	 * Set only on the skip path; first_run_tour_done uses it to choose the closing text.
	 */
	private boolean tourSkipped = false;
	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.GUI) {
			if (e.message.equals("first_run_welcome_done_UNUSED")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				DialogOk q = new DialogOk("dialog");
				q.isNested = true;
				q.setText("Star Reaction is an awesome puzzle game,\n" +
						"where you match colored stars and\n" +
						"strategically use special powers!");
				q.setCloseAction(new Event(null, EventType.GUI, "first_run_explanation_done"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				e.consume();
			} else
			if (e.message.equals("first_run_welcome_done")) {
				// Each step clears the "dialog" layer and refreshes before adding its own dialog,
				// so only the current step is shown.
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				DialogOk q = new DialogOk("dialog");
				q.isNested = true;
				q.setText("Before we get started,\n" +
						"I have an important question.");
				// Closing this dialog goes straight to the colorblind question.
				q.setCloseAction(new Event(null, EventType.GUI, "first_run_ask_second_question"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				e.consume();
			} else
			if (e.message.equals("first_run_question_done")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				DialogYesNo q = new DialogYesNo("dialog");
				q.isNested = true;
				q.setText("Which do you like more:\n" +
						"Slower puzzles, or faster action?");
				q.setYesAction(new Event(null, EventType.GUI, "first_run_answer_action"));
				q.setNoAction(new Event(null, EventType.GUI, "first_run_answer_puzzle"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				
				// Yes leads to action and No to puzzles; the labels and the No graphic are set
				// after the dialog is added, then layoutButtons is called.
				q.setYesLabel("Action!");
				q.setNoLabel("Puzzles!");
				q.setNoGraphic(BoxPresets.tallBox);
				q.layoutButtons();
				e.consume();
			} else
			if (e.message.equals("first_run_answer_action")) {
				// Both answers only set preferPuzzles before moving on to the colorblind question.
				preferPuzzles = false;
				
				Event.dispatch(new Event(null, EventType.GUI, "first_run_ask_second_question"));
				e.consume();
			} else
			if (e.message.equals("first_run_answer_puzzle")) {
				preferPuzzles = true;
				
				Event.dispatch(new Event(null, EventType.GUI, "first_run_ask_second_question"));
				e.consume();
			} else
			if (e.message.equals("first_run_ask_second_question")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				// show dialog
				DialogYesNo q = new DialogYesNo("dialog");
				q.isNested = true;
				q.setText("Color is super important for\n" +
						"playing Star Reaction.\n" +
						"Are you colorblind?");
				q.setYesAction(new Event(null, EventType.GUI, "first_run_answer_colorblind"));
				q.setNoAction(new Event(null, EventType.GUI, "first_run_second_question_done"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				q.layoutButtons();
				e.consume();
			} else
			if (e.message.equals("first_run_answer_colorblind")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				// Colorblind mode is stored as the string "True" and settings are saved at once,
				// so the choice is kept even if the chain is never finished.
				Engine.settings.setData("colorblind_mode", (Object) "True");
				DataFiles.saveObject("settings.dat", Engine.settings);
				
				DialogOk q = new DialogOk("dialog");
				q.isNested = true;
				q.setText("No problem- I turned colorblind mode on\n" +
						"for you. If you ever want to turn it off,\n" +
						"you can do so in the settings menu.");
				// This path leads to the "_b" tour question, whose text lacks the leading
				// "Alright!" shown after a No.
				q.setCloseAction(new Event(null, EventType.GUI, "first_run_second_question_done_b"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				e.consume();
			} else
			if (e.message.equals("first_run_second_question_done")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				DialogYesNo q = new DialogYesNo("dialog");
				q.isNested = true;
				q.setText("Alright! Now, would you like a tour\n" +
						"before you start?");
				q.setYesAction(new Event(null, EventType.GUI, "first_run_tour_start"));
				q.setNoAction(new Event(null, EventType.GUI, "first_run_tour_skip"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				e.consume();
			} else
			if (e.message.equals("first_run_second_question_done_b")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				DialogYesNo q = new DialogYesNo("dialog");
				q.isNested = true;
				q.setText("Now, would you like a tour\n" +
						"before you start?");
				q.setYesAction(new Event(null, EventType.GUI, "first_run_tour_start"));
				q.setNoAction(new Event(null, EventType.GUI, "first_run_tour_skip"));
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				e.consume();
			} else
			if (e.message.equals("first_run_tour_skip")) {
				tourSkipped = true;
				// Skipping calls handleMessage directly rather than dispatching, so the closing
				// dialog is built before this event is consumed.
				handleMessage(new Event(null, EventType.GUI, "first_run_tour_done"));
				e.consume();
			} else
			if (e.message.equals("first_run_tour_start")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				
				// start the chain dialogs
				TourDialog prev = null;
				// Builds five tour dialogs in order, for the Classic, Deluxe, Endless, custom and
				// Awards buttons, each framed on its button's bounds.
				for (int i = 0; i < 5; ++i) {
					DrawableObject btn = null;
					// up_threshold goes to setTextY and down_threshold to setButtonY. They default
					// to 0 and 350; Deluxe shifts both by 100 to 100 and 450, Endless uses -350
					// and 0, the custom button -250 and 150, and Awards keeps the defaults.
					float up_threshold = 0.0f;
					float down_threshold = 350;
					String text = "";
					
					switch (i) {
					case 0:
						btn = modePanel.classicBtn;
						// The Android text mentions 30 free puzzles; other platforms mention 60.
						if (Engine.platformType == Platform.ANDROID) {
							text = "This is Classic Mode!\n" +
									"Classic Mode is full of fun, strategic puzzles.\n" +
									"Solve them with the help of\n" +
									"six cool special powers!\n" +
									"Over 30 free puzzles await you!";
						} else {
							text = "This is Classic Mode!\n" +
									"Classic Mode is full of fun, strategic puzzles.\n" +
									"Solve them with the help of\n" +
									"six cool special powers!\n" +
									"Over 60 puzzles await you!";
						}
						break;
						
					case 1:
						btn = modePanel.deluxeBtn;
						text = "This is Deluxe Mode!\n" +
								"Deluxe Mode includes all-new puzzles,\n" +
								"and you can use combo powers!\n" +
								"With 21 special powers, think of all\n" +
								"the possibilities!";
						
						down_threshold += 100;
						up_threshold += 100;
						break;
						
					case 2:
						btn = modePanel.endlessBtn;
						text = "This is Endless Mode!\n" +
								"Endless Mode is fast-paced\n" +
								"star-matching action!\n" +
								"Defuse bombs, get chain reactions, and use\n" +
								"six mega-strong special powers!";
						down_threshold = 0;
						up_threshold = -350;
						break;
						
					case 3:
						btn = modePanel.customBtn;
						
						// Outside debug mode, the custom button is presented as the Star Shop.
						if (StarReactionGame.debugMode == true) {
							text = "This is Custom Mode!\n" +
									"Custom Mode lets you create puzzles!\n" +
									"Make tricky levels, easy levels...\n" +
									"or levels with lots of bombs!";
						} else {
							text = "This is the Star Shop!\n" +
									"Here, you can unlock new levels\n" +
									"for Classic Mode and Deluxe Mode,\n" +
									"as well as the supercharged special\n" +
									"powers in Endless Mode!";
						}
						
						down_threshold = 150f;
						up_threshold = -250f;
						break;
						
					case 4:
						btn = modePanel.achievementsBtn;
						text = "Finally, this is the Awards section!\n" +
								"Here, you can view all the awards you\n" +
								"get while you play.\n" +
								"Try and get them all!";
						break;
					}
					
					// create our tour dialog and configure it for tour mode
					TourDialog r = new TourDialog(
							"dialog",
							btn.getBoundsLeft(),
							btn.getBoundsTop(),
							btn.getBoundsRight(),
							btn.getBoundsBottom());
					r.isNested = true;
					r.setTextY(up_threshold);
					r.setButtonY(down_threshold);
					
					// set the text
					r.setText(text);
					
					// point at the current button
					// create a little icon
					DrawableObject btn2 = DrawableObject.obtain("arrows");
					btn2.sprite.setAsset(Asset.load("gfx/ui/arrows"));
					btn2.position.set(btn.position.getX(), btn.position.getY());
					btn2.scale.set(0.75f, 0.75f);
					btn2.scale.tweenTo(1, 1, 1, Easing.HERMITE);
					btn2.scale.tween.loopMode = LoopMode.REVERSE;
					
					r.findEmbedded("bg").embed(btn2);
					btn2.cullable = false;
					
					// Only the first dialog is added to the layer; each later one is attached to
					// its predecessor by chainNext, and only the fifth gets a close action.
					if (prev != null) {
						prev.chainNext(r);
					} else
						Engine.activeLayer.add(r);
					
					// set close action (if last)
					if (i == 4) {
						r.setCloseAction(new Event(null, EventType.GUI, "first_run_tour_done"));
					}
					
					prev = r;
				}
				
				Engine.activeLayer.refresh();
				e.consume();
			} else if (e.message.equals("first_run_tour_done")) {
				Engine.activeLayer.clearLayer("dialog");
				Engine.activeLayer.refresh();
				boolean show_classic = false;
				if (preferPuzzles)
					show_classic = true;
				
				DialogOk q = new DialogOk("dialog");
				q.isNested = true;
				// The tour path raises the text; the skip path opens with a different first line.
				if (!tourSkipped) {
					q.setText("Alright! That wraps up the tour.\n \n" +
							"If you like slower puzzles,\n" +
							"I recommend Classic Mode.\n \n" +
							"If you like fast-paced puzzles,\n" +
							"check out Endless Mode!");
					q.raiseText();
				} else {
					q.setText("Alright! Let's get you started then!\n \n" +
							"If you like slower puzzles,\n" +
							"I recommend Classic Mode.\n \n" +
							"If you like fast-paced puzzles,\n" +
							"check out Endless Mode!");
				}
				Engine.activeLayer.add(q);
				Engine.activeLayer.refresh();
				// The OK button is moved by 350 after the dialog is added and the layer refreshed.
				q.moveOkButton(350);

				// Saving this flag stops onStart from opening the welcome again.
				Engine.settings.setData("first_run_done", (Object) "True");
				DataFiles.saveObject("settings.dat", Engine.settings);
				
				e.consume();
			}
		}
	}
	
	@Override
	public final void init() {
		// stop music
		if (SoundInstance.isPlaying("gameplay_bgm"))
			SoundInstance.stopByName("gameplay_bgm");
		if (SoundInstance.isPlaying("gameplay_bgm_panic"))
			SoundInstance.stopByName("gameplay_bgm_panic");
		// title_bgm is stopped without a check; menu_bgm is started only if it is not already
		// playing, so it runs on across menu screens.
		SoundInstance.stopByName("title_bgm");
		if (!SoundInstance.isPlaying("menu_bgm"))
			SoundInstance.play(SoundInstance.create("menu_bgm", Asset.load("snd/music/menu")));
		
		// Step 2: Set up background
		// The board carried over from Endless as a persistent object is removed (and disposed).
		Engine.activeLayer.remove("board");
		Engine.activeLayer.add(new Background("bg", StarColor.MENU));
		
		// Step 3: Load up mode select menu
		modePanel = new ModeSelectScreen("msm");
		Engine.activeLayer.add(modePanel);
		
		super.init();
	}
	@Override
	public final void onStart() {
		// The comparison is against "False" exactly; any other stored value, including "True",
		// skips the welcome.
		if (Engine.settings.getData("first_run_done").equals("False")) {
			DialogOk q = new DialogOk("dialog");
			q.setText("Hi! Welcome to Star Reaction!");
			q.setCloseAction(new Event(null, EventType.GUI, "first_run_welcome_done"));
			Engine.activeLayer.add(q);
		}
	}
}
