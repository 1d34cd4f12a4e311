/*
 * Lets the player rename the current level set and change its category, then saves it. init builds
 * the Save and Cancel buttons, a name input filled with the set's name, and a category label whose
 * sprite updateCategoryText switches; it also subscribes the panel to GUI events. handleMessage
 * turns a Save press into a "save_level_set" message. That message is sent at once, or through a
 * yes/no confirmation when any level already has a score. Handling it validates the name, wipes
 * the set's scores and saves the set under the new name and category. Cancel and a successful save
 * both dispatch "show_level_set_panel" for the current set.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FontRenderer;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.InputText;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.VerticalAlign;

import java.util.ArrayList;

/**
 * Panel for editing the name and category of the current level set.
 */
public final class EditLevelSetPanel extends DrawableObject
{

	private ToggleButton cancelButton;

	private DrawableObject categoryLeftButton;
	private DrawableObject categoryLabel;
	private DrawableObject categoryRightButton;
	private InputText nameInput;

	private ToggleButton okButton;

	/**
	 * Category picked in the panel. init starts it at the set's own category, and it is copied
	 * onto the level set only when a save succeeds, so cycling it and then cancelling leaves the
	 * set unchanged.
	 */
	private Difficulty category;

	public EditLevelSetPanel()
	{
		super("edit_level_set_panel");
		this.link(Asset.load("dat/edit_level_set_panel"));
	}

	/**
	 * Selects the sprite registered in init whose name matches the category; a value outside the
	 * six listed cases keeps whatever sprite was showing.
	 */
	private void updateCategoryText()
	{
		switch (category) {
		case TUTORIAL:
			categoryLabel.sprite.setCurrentSprite("tutorial");
			break;
		case FUN:
			categoryLabel.sprite.setCurrentSprite("fun");
			break;
		case EASY:
			categoryLabel.sprite.setCurrentSprite("easy");
			break;
		case TRICKY:
			categoryLabel.sprite.setCurrentSprite("tricky");
			break;
		case HARD:
			categoryLabel.sprite.setCurrentSprite("hard");
			break;
		case INSANE:
			categoryLabel.sprite.setCurrentSprite("insane");
			break;
		default:
			break;
		}
	}

	@Override
	public void handleMessage(final Event event)
	{
		if (event.type == EventType.GUI) {
			if (event.source == okButton) {
				if (event.message.equals("press")) {
					int i;
					// A bestScore of -1 marks a level with no recorded score, so any other value
					// means saving would erase a real score and the player is asked first.
					boolean scoreSet = false;
					for (i = 0; i <
					     GameController.currentLevelSet.getLevelCount(); i++) {
						if (GameController.currentLevelSet.
						    getLevel(i).bestScore != -1) {
							scoreSet = true;
							break;
						}
					}
					if (!scoreSet) {
						Event.dispatch(new Event(null,
									 EventType.GUI,
									 "save_level_set"));
					} else {
						// The dialog's yes action is the same save_level_set message the direct
						// path dispatches, so both routes end in the save branch below; choosing
						// no dispatches nothing and nothing is saved.
						DialogYesNo dialog = new DialogYesNo("dialog");
						dialog.setText("Save: Are you sure?\nScores will be erased.");
						dialog.setYesAction(new Event(dialog,
									      EventType.GUI,
									      "save_level_set"));
						Engine.activeLayer.add(dialog);
					}
					event.consume();
				}
			} else if (event.source == cancelButton) {
				if (event.message.equals("press")) {
					Event.dispatch(new Event(this,
								 EventType.GUI,
								 "show_level_set_panel",
								 new Object[] { GameController.
								 currentLevelSet, false }));
					event.consume();
				}
			} else if (event.source == categoryLeftButton) {
				if (event.message.equals("press")) {
					// previous and next step through the Difficulty values, and the label sprite
					// is refreshed right away so it matches the new category.
					category = category.previous();
					updateCategoryText();
					event.consume();
				}
			} else if (event.source == categoryRightButton) {
				if (event.message.equals("press")) {
					category = category.next();
					updateCategoryText();
					event.consume();
				}
			}
			// Checked for every GUI event that reaches this panel, whatever its source, because
			// the message arrives with a null source or with the confirmation dialog as its
			// source.
			if (event.message.equals("save_level_set")) {
				LevelSelectWindow sel =
					(LevelSelectWindow)
					Engine.activeLayer.get("screen_contents").findEmbedded("select_window");
				// Keeping the set's current name is accepted even though the select window already
				// lists it; any other name must not be listed there.
				if (nameInput.getContents().equals(GameController.currentLevelSet.name) ||
					 !sel.hasLevel(nameInput.getContents())) {
					if (DataFiles.isValidFileName(nameInput.getContents())) {
						// Erase old score and rename
						GameController.deleteLevelSet(GameController.currentLevelSet);
						int i;
						for (i = 0; i < GameController.currentLevelSet.getLevelCount(); i++) {
							GameController.currentLevelSet.getLevel(i).bestScore = -1;
						}
						GameController.currentLevelSet.sortAndLock();
						BoltObject data = Engine.getSaveData();
						// Built before the rename further down, so it holds the old name: for a
						// set named Alpha, every save key containing CUSTOM|Alpha| is removed
						// before the save is marked dirty.
						String scoreKey = "CUSTOM" + "|" + GameController.currentLevelSet.name + "|";
						for (String key : (ArrayList<String>) data.getDataKeys()) {
							if (key.indexOf(scoreKey) != -1) {
								data.removeData(key);
							}
						}
						Engine.markSaveDirty();
						// The new name is assigned only after the old scores and save keys have
						// been cleared, and saveCurrentLevelSet then writes the set under it.
						GameController.currentLevelSet.name = nameInput.getContents();
						switch (category) {
						case TUTORIAL:
							GameController.currentLevelSet.category = Difficulty.TUTORIAL;
							break;
						case FUN:
							GameController.currentLevelSet.category = Difficulty.FUN;
							break;
						case EASY:
							GameController.currentLevelSet.category = Difficulty.EASY;
							break;
						case TRICKY:
							GameController.currentLevelSet.category = Difficulty.TRICKY;
							break;
						case HARD:
							GameController.currentLevelSet.category = Difficulty.HARD;
							break;
						case INSANE:
							GameController.currentLevelSet.category = Difficulty.INSANE;
							break;
						default:
							break;
						}
						GameController.saveCurrentLevelSet();
						Event.dispatch(new Event(this,
									 EventType.GUI,
									 "show_level_set_panel",
									 new Object[] { GameController.
									 currentLevelSet, false }));
					} else {
						DialogOk dialog = new DialogOk("dialog");
						dialog.setText("Error: Invalid character in name.");
						Engine.activeLayer.add(dialog);
					}
				} else {
					DialogOk dialog = new DialogOk("dialog");
					dialog.setText("Error: Duplicate name.\nChoose a different name.");
					Engine.activeLayer.add(dialog);
				}
				event.consume();
			}
		}
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}

	@Override
	public void init()
	{
		if (!initialized) {
			super.init();

			okButton = (ToggleButton) findEmbedded("ok_btn");
			final ButtonStyle saveStyle = new ButtonStyle("default",
				(BoltColor) BoxPresets.tallBox.createCopy(),
				"Save",
				"snd/sfx/on",
				"snd/sfx/jingle_up");
			okButton.addState(saveStyle);

			cancelButton = (ToggleButton) findEmbedded("cancel_btn");
			final ButtonStyle cancelStyle = new ButtonStyle("default",
				(BoltColor) BoxPresets.wideBox.createCopy(),
				"Cancel",
				"snd/sfx/on",
				"snd/sfx/jingle_down");
			cancelButton.addState(cancelStyle);

			TextLabel nameText = (TextLabel) findEmbedded("name_text");
			nameInput = new InputText("name_input_text",
												Asset.load("fnt/anonymous"));
			// Puts the input 10 units past the right edge of the name_text label, at the same y.
			nameInput.position.set(nameText.position.getX() +
				nameText.getBoundsWidth() + 10.0f,
				nameText.position.getY());
			nameInput.setAlign(HorizontalAlign.LEFT, VerticalAlign.CENTER);
			nameInput.maxChars = 20;
			nameInput.useAutosize = false;
			nameInput.autoSize();
			// Sizes the field to hold maxChars copies of X in this font, one line high; for
			// example, if X were 16 wide the field would be 20 × 16 = 320 wide.
			nameInput.setSize(nameInput.maxChars *
				((FontRenderer) Asset.load("fnt/anonymous").getItem(0)).getTextWidth("X"),
				((FontRenderer) Asset.load("fnt/anonymous").getItem(0)).getLineHeight());
			nameInput.setBgColor(new BoltColor(0.0f, 0.0f, 0.0f, 0.5f));
			nameInput.setContents(GameController.currentLevelSet.name);
			embed(nameInput);

			category = GameController.currentLevelSet.category;
			categoryLabel = findEmbedded("category");
			categoryLabel.sprite.addSprite("tutorial",
				Asset.load("gfx/ui/category/tutorial_text"));
			categoryLabel.sprite.addSprite("fun",
			  Asset.load("gfx/ui/category/fun_text"));
			categoryLabel.sprite.addSprite("easy",
			  Asset.load("gfx/ui/category/easy_text"));
			categoryLabel.sprite.addSprite("tricky",
			  Asset.load("gfx/ui/category/tricky_text"));
			categoryLabel.sprite.addSprite("hard",
			  Asset.load("gfx/ui/category/hard_text"));
			categoryLabel.sprite.addSprite("insane",
			  Asset.load("gfx/ui/category/insane_text"));

			updateCategoryText();

			categoryLeftButton = findEmbedded("category_left_btn");
			categoryRightButton = findEmbedded("category_right_btn");

			// Subscribes the panel to GUI events, the type used by the save_level_set messages it
			// handles.
			Event.addListener(this, EventType.GUI);
		}
	}
}
