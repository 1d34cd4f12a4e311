/*
 * Shows a scrolling list of level buttons grouped under difficulty headers, with up and down
 * buttons, mouse-wheel scrolling and, on Android, a gesture sensor. The call order is init(), then
 * createTutorialCategories or createClassicCategories, then addLevel. Later steps use the
 * containers that init() makes and the header fields that the category methods set. Each add or
 * remove rebuilds the list in the same order: layoutButtons rebuilds visibleItems and rowCount,
 * updateContentPosition moves both containers by scrollOffset rows, and updateVisibility turns on
 * only the items between the two scroll buttons. selectLevel presses a button by its key and
 * scrolls so that the button is in view.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.ChangeType;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.InputManager;
import com.dranotec.bolt.Link;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Polygon;
import com.dranotec.bolt.Shape;
import com.dranotec.bolt.ShapeType;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.Tween;
import java.util.ArrayList;
import java.util.Collections;

/**
 *
 * Manages level select buttons at runtime.
 *
 */

public final class LevelSelectWindow extends DrawableObject {

	/**
	 * Shared easing for the content containers and every header's position tween.
	 */
	public static final Easing easing = Easing.EASEOUT;
	private DrawableObject background;
	/**
	 * Box with the same size and centre as the background. Only mouse_scroll events inside it
	 * scroll the list.
	 */
	private Polygon hitArea;
	/**
	 * Holds the level buttons. categoryContents holds the headers. updateContentPosition always
	 * moves both to the same point, so the y offsets that layoutButtons gives to buttons and
	 * headers share one column.
	 */
	private DrawableObject levelContents;
	private DrawableObject categoryContents;
	private DrawableObject tutorialCategory;
	private DrawableObject funCategory;
	private DrawableObject easyCategory;
	private DrawableObject trickyCategory;
	private DrawableObject hardCategory;
	private DrawableObject insaneCategory;
	private DrawableObject classicCategory;
	private DrawableObject deluxeCategory;
	private DrawableObject endlessCategory;
	private boolean hoverActive = false;
	/**
	 * Set by whichever create*Categories method ran last. It chooses the header set that
	 * layoutButtons uses and the selection rule in selectFirstAvailable.
	 */
	private boolean classicMode = false;
	private ToggleButton upButton;
	private ToggleButton downButton;
	/**
	 * Number of rows scrolled past. The scroll methods keep it between 0 and rowCount - 6.
	 */
	private int scrollOffset;
	/**
	 * Headers plus buttons counted by the last layout.
	 */
	private int rowCount;
	public ArrayList<LevelButton> levelButtons;
	/**
	 * Headers and buttons in display order after a layout. Before the first layout it holds every
	 * header that was created.
	 */
	public ArrayList visibleItems; // <DrawableObject>
	private boolean isAndroid;

	public LevelSelectWindow(String name) {
	    super(name);
		sprite.setAsset(Asset.load("gfx/ui/level_select_bg"));
		upButton = new ToggleButton("up_btn");
		upButton.link(Asset.load("dat/button_up"));
		((ButtonNode) upButton.getChild("CButton")).holdIntervalMax = 15.0f;
		// Puts the up button's left edge at -width/2 of the sprite and its top 60 units below the
		// sprite's top edge.
		upButton.position.set(-sprite.getWidth() / 2 + upButton.getBoundsWidth() / 2.0f, -sprite.getHeight() / 2 + 60 + upButton.getBoundsHeight() / 2.0f, 10);
		upButton.animationStyle = 2;
		upButton.resetOnPress = false;
		embed(upButton);
		downButton = new ToggleButton("down_btn");
		downButton.link(Asset.load("dat/button_down"));
		((ButtonNode) downButton.getChild("CButton")).holdIntervalMax = 15.0f;
		// Sets the down button's centre 720 plus its own height below the up button's centre. For
		// a 60-high button the gap is 780. The space between the two is the band that
		// updateVisibility shows.
		downButton.position.set(upButton.position.getX(), upButton.position.getY() + 720.0f + downButton.getBoundsHeight(), 10);
		downButton.animationStyle = 3;
		downButton.resetOnPress = false;
		embed(downButton);
		scrollOffset = 0;
		rowCount = 0;
		levelButtons = new ArrayList();
		visibleItems = new ArrayList();
		// Turns engine culling off for the window and its children; updateVisibility sets their
		// flags instead.
		cullChildren = false;
		cullable = false;
		isAndroid = Engine.platformType == Platform.ANDROID;
	}
	
	/**
	 * Has no effect before init. With no buttons it zeroes rowCount and leaves visibleItems as it
	 * was. Otherwise it sorts, adds a header before each run of one difficulty, and stacks
	 * everything from y = 0 downward.
	 */
	private void layoutButtons() {
		if (!initialized) return;
		rowCount = 0;
		if (levelButtons.size() == 0) return;
		ArrayList baseButtons = new ArrayList();
		for (LevelButton b : levelButtons) {
			if (b.parentSetButton == null) {
				baseButtons.add(b);
			}
		}
		// A blank LevelButton serves as the Comparator. The top-level buttons (no parentSetButton)
		// are numbered 0, 1, 2… through select(i) in sorted order, and then the whole list is
		// sorted.
		Collections.sort(baseButtons, new LevelButton(""));
		for (int i = 0; i < baseButtons.size(); i++) {
			((LevelButton) baseButtons.get(i)).select(i);
		}
		Collections.sort(levelButtons, new LevelButton(""));
		Difficulty currentDifficulty = Difficulty.TUTORIAL;
		// Hides only the current mode's header set, since only that set can be shown again below.
		if (!classicMode) {
			tutorialCategory.invisible = true;
			funCategory.invisible = true;
			easyCategory.invisible = true;
			trickyCategory.invisible = true;
			hardCategory.invisible = true;
			insaneCategory.invisible = true;
		} else {
			classicCategory.invisible = true;
			deluxeCategory.invisible = true;
			endlessCategory.invisible = true;
		}
		visibleItems = new ArrayList();
		// The first button's header is added before the loop. The loop starts from that
		// difficulty, so this header is not added a second time.
		currentDifficulty = levelButtons.get(0).getDifficulty();
		switch (currentDifficulty) {
			case TUTORIAL:
				if (!classicMode) {
					visibleItems.add(tutorialCategory);
					tutorialCategory.invisible = false;
				} else {
					visibleItems.add(classicCategory);
					classicCategory.invisible = false;
				}
			break;
			case FUN:
				if (!classicMode) {
					visibleItems.add(funCategory);
					funCategory.invisible = false;
				} else {
					visibleItems.add(deluxeCategory);
					deluxeCategory.invisible = false;
				}
			break;
			case EASY:
				if (!classicMode) {
					visibleItems.add(easyCategory);
					easyCategory.invisible = false;
				} else {
					visibleItems.add(endlessCategory);
					endlessCategory.invisible = false;
				}
			break;
			case TRICKY:
				visibleItems.add(trickyCategory);
				trickyCategory.invisible = false;
			break;
			case HARD:
				visibleItems.add(hardCategory);
				hardCategory.invisible = false;
			break;
			case INSANE:
				visibleItems.add(insaneCategory);
				insaneCategory.invisible = false;
			break;
			default: break;
		}
		// Headers count as rows. For TUTORIAL, TUTORIAL, FUN the rows are header, b, b, header, b,
		// so rowCount is 5.
		rowCount++;
		for (int i = 0; i < levelButtons.size(); i++) {
			if (levelButtons.get(i).getDifficulty() != currentDifficulty) {
				currentDifficulty = levelButtons.get(i).getDifficulty();
				switch (currentDifficulty) {
					case TUTORIAL:
						if (!classicMode) {
							visibleItems.add(tutorialCategory);
							tutorialCategory.invisible = false;
						} else {
							visibleItems.add(classicCategory);
							classicCategory.invisible = false;
						}
					break;
					case FUN:
						if (!classicMode) {
							visibleItems.add(funCategory);
							funCategory.invisible = false;
						} else {
							visibleItems.add(deluxeCategory);
							deluxeCategory.invisible = false;
						}
					break;
					case EASY:
						if (!classicMode) {
							visibleItems.add(easyCategory);
							easyCategory.invisible = false;
						} else {
							visibleItems.add(endlessCategory);
							endlessCategory.invisible = false;
						}
					break;
					case TRICKY:
						visibleItems.add(trickyCategory);
						trickyCategory.invisible = false;
					break;
					case HARD:
						visibleItems.add(hardCategory);
						hardCategory.invisible = false;
					break;
					case INSANE:
						visibleItems.add(insaneCategory);
						insaneCategory.invisible = false;
					break;
					default: break;
				}
				rowCount++;
			}
			visibleItems.add(levelButtons.get(i));
			rowCount++;
		}
		// Each item's y is the sum of the heights above it. With a header 60 high and buttons 120
		// high, the items land at 0, 60, 180. A zero-length tween sets the target at once.
		float yOffset = 0;
		for (int i = 0; i < visibleItems.size(); i++) {
			DrawableObject o = ((DrawableObject) visibleItems.get(i));
			o.position.tweenTo(0, yOffset, o.position.getZ(), 0, Easing.CONSTANT);
			yOffset += o.getBoundsHeight();
		}
	}

	private void updateContentPosition() {
		// The content's top sits 60 below the up button's lower edge and moves up 120 per scrolled
		// row, whatever the item heights. With up y = 100, height 40 and scrollOffset 2: 100 + 20
		// - 240 + 60 = -60.
		float yPos = upButton.position.getY() + upButton.getBoundsHeight() / 2.0f - (scrollOffset * 120) + 60.0f;
		levelContents.position.set(upButton.position.getX(), yPos);
		categoryContents.position.set(upButton.position.getX(), yPos);
	}

	private void removeLevelButton(LevelButton button) {
		int levelIndex = ((Integer) button.getData("index")).intValue();
		// Runs the same refresh chain as addLevelButton. The layout must come first, because the
		// visibility pass walks the rebuilt visibleItems.
		levelButtons.remove(button);
		levelContents.unembed(button);
		layoutButtons();
		updateContentPosition();
		updateBounds();
		updateVisibility();
	}

	public static LevelSelectWindow load2(String file) {
		TagDataReader tdr = new TagDataReader(file);
		// On a wrong root tag an ERROR event is posted, but parsing goes on with a new window.
		if (!tdr.getRootTag().equals("<SelectWindow>"))  {
			GameError e = GameError.fromKey("data_cast_fail");
			e.addDetail(tdr.getRootTag()+" =/= <SelectWindow>");
			Event.post(EventType.ERROR, "data_cast_fail", e);
		}
		LevelSelectWindow obj = new LevelSelectWindow("select_window");
		while (tdr.hasNext()) {
			// Each key token is followed by its value. "base" applies base drawable data,
			// "deserialize_action" registers an action, and other tokens are skipped.
			String s = tdr.next();
			if (s.equals("base")) {
				DrawableObject.fromData(tdr.next(), obj);
		    } else if (s.equals("deserialize_action")) {
		    	obj.addAction("<SelectWindow>", tdr.next());
			}
		}
		return obj;
	}

	public final void selectFirstAvailable() {
		boolean selected = false;
		// Walks the sorted list. In normal mode it takes the first button that has an incomplete
		// child and selects it as "key|childName". In classic mode it takes the first button not
		// yet earned. If nothing qualifies, nothing is selected.
		for (LevelButton b : levelButtons) {
			if (!classicMode) {
				int childTag = b.findFirstIncompleteIndex();
				if (childTag != -1) {
					selectLevel(b.getSelectKey() + "|" + b.getChildName(childTag), true);
					selected = true;
				}
			} else {
				if (!b.isEarned()) {
					selectLevel(b.getSelectKey(), true);
					selected = true;
				}
			}
			if (selected) break;
		}
	}

	public final void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
			updateContentPosition();
		}
	}

	public final void scrollDown() {
		// Six rows fit in the band. For rowCount 10 the offset runs 0..4. Below 6 rows it never
		// scrolls.
		if (scrollOffset < rowCount - 6 && rowCount >= 6) {
			scrollOffset ++;
			updateContentPosition();
		}
	}

	public final void updateVisibility() {
		if (!initialized) return;
		float topEdge = upButton.position.getY() - 15;
		float bottomEdge = downButton.position.getY() + 15;
		for (DrawableObject o : (ArrayList<DrawableObject>) visibleItems) {
			// Item y in window space is its container's y plus its own y. Items more than 15 units
			// beyond either scroll button's centre are hidden, deactivated and stop stepping.
			float yPos = ((DrawableObject) o.getParent()).position.getY() + o.position.getY();
			if (yPos <= topEdge || yPos >= bottomEdge) {
				o.invisible = true;
				o.active = false;
				o.steppable = false;
				if (o instanceof ToggleButton) {
					((ToggleButton) o).clearActive();
				}
			} else {
				o.position.owner.markDirty(ChangeType.LOCATION);
				o.invisible = false;
				o.active = true;
				o.steppable = true;
			}
		}
	}

	public final boolean removeTemporaryLevels() {
		// Buttons are collected first, because removeLevelButton changes levelButtons and removing
		// inside that loop would break the iteration. Returns true if at least one was removed.
		ArrayList toRemove = new ArrayList();
		for (LevelButton l : levelButtons) {
			if (l.hasTag("temporary")) {
				toRemove.add(l);
			}
		}
		for (LevelButton b : (ArrayList<LevelButton>) toRemove) {
			removeLevelButton(b);
		}
		return toRemove.size() > 0;
	}

	@Override
	public final Copyable copyInto(Copyable c) {
		LevelSelectWindow obj;
		if (c == null) {
			// With no target, a fresh window gets only what super.copyInto carries. Its buttons
			// and headers come from the constructor or later calls, not from the source.
			obj = new LevelSelectWindow(new String(name));
		} else {
			obj = (LevelSelectWindow) c;
		}
		super.copyInto(obj);
		return obj;
	}

	public final LevelButton getLevelButton(int index) {
		// Indexes the sorted list, not the "index" data. Out of range gives null.
		if (index >= 0 && index < levelButtons.size()) {
			return levelButtons.get(index);
		}
		return null;
	}

	public final void addLevelButton(int index, BoltObject level) {
		LevelButton button = new LevelButton("level_button");
		// z -1 puts the button in levelContents, so init must have run.
		button.position.set(0, 0, -1);
		levelContents.embed(button);
		button.levelSet = this;
		button.setLevelData(level);
		button.setData("index", Integer.valueOf(index));
		levelButtons.add(button);
		// In AWARDS mode, a non-special level gets priority one above the highest sort key among
		// buttons of its difficulty. The new button is in the scan. With same-difficulty keys 3
		// and 5 (new key ≤ 5) the priority is 6. The key is truncated to int.
		if (GameController.gameMode == GameMode.AWARDS && !level.hasData("special")) {
			int latestUnlocked = -1;
			for (LevelButton b : levelButtons) {
				if (b.getDifficulty() == button.getDifficulty() && b.getSortKey() > latestUnlocked) {
					latestUnlocked = (int) b.getSortKey();
				}
			}
			level.setPriority(latestUnlocked + 1);
		}
		layoutButtons();
		updateContentPosition();
		updateBounds();
		updateVisibility();
	}

	@Override
	public final void link(Asset asset) {
	}

	@Override
	public final void handleMessage(Event event) {
		if (event.type == EventType.GUI) {
			if (event.source.name.equals("up_btn")) {
				// Press and each hold repeat scroll one row and lower holdIntervalMax by 0.75.
				// After four events it is 15 - 3 = 12. mouseup restores 15.
				if (event.message.equals("press") || event.message.equals("mousehold")) {
					scrollUp();
					((ButtonNode) upButton.getChild("CButton")).holdIntervalMax -= 0.75f;
					event.consume();
				}
				if (event.message.equals("mouseup")) {
					((ButtonNode) upButton.getChild("CButton")).holdIntervalMax = 15.0f;
					event.consume();
				}
			}
			if (event.source.name.equals("down_btn")) {
				if (event.message.equals("press") || event.message.equals("mousehold")) {
					scrollDown();
					((ButtonNode) downButton.getChild("CButton")).holdIntervalMax -= 0.75f;
					event.consume();
				}
				if (event.message.equals("mouseup")) {
					((ButtonNode) downButton.getChild("CButton")).holdIntervalMax = 15.0f;
					event.consume();
				}
			}
			// Reacts to select_item and deselect from any GUI source. event.data must be a level
			// key.
			if (event.message.equals("select_item")) {
				selectLevel((String) event.data, true);
				event.consume();
			} else if (event.message.equals("deselect")) {
				for (LevelButton b : levelButtons) {
					b.setBackgroundColor(b.boundsSmall);
				}
				removeTemporaryLevels();
			}
		}
		if (event.type == EventType.MOUSE) {
			if (event.message.equals("mouse_scroll")) {
				Link e = (Link) event.data;
				if (hitArea.containsPoint(e.start.getX(), e.start.getY())) {
					// Scrolls one row per unit of wheel delta; positive scrolls down. The float
					// bound rounds up, so 2.5 gives three steps (i = 0, 1, 2).
					float movement = InputManager.getMouseDelta().width;
					if (movement > 0) {
						for (int i = 0; i < movement; i++) {
							scrollDown();
						}
					}
					if (movement < 0) {
						for (int i = 0; i < Math.abs(movement); i++) {
							scrollUp();
						}
					}
					event.consume();
				}
			}
		}
		// Events not consumed here go on to the base handler.
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}

	public final void selectLevel(String levelName, boolean execute) {
		String parent;
		String child;
		// The key is split at the first '|'. "set3|lvl2" gives parent "set3" and child "lvl2".
		// With no '|' the child is empty.
		if (levelName.indexOf("|") == -1) {
			parent = levelName;
			child = "";
		} else {
			parent = levelName.substring(0, levelName.indexOf("|"));
			child = levelName.substring(levelName.indexOf("|") + 1);
		}
		LevelButton parentButton = null;
		int targetIndex = 0;
		// The first button with the parent key wins. targetIndex is its row in visibleItems, or -1
		// if it is absent.
		for (int i = 0; i < levelButtons.size(); i++) {
			if (levelButtons.get(i).getSelectKey().equals(parent)) {
				parentButton = levelButtons.get(i);
				targetIndex = visibleItems.indexOf(parentButton);
				break;
			}
		}
		if (parentButton == null) {
			Logger.log(LogLevel.MAJOR, "Tried to get wrong LevelButton? Parent not found. Name: "+levelName);
			Logger.log(LogLevel.MAJOR, "Parent: "+parent);
			Logger.log(LogLevel.MAJOR, "Child: "+child);
			return;
		}
		if (execute) {
			// The press is simulated with locked and refreshing raised, and both are cleared
			// afterwards.
			parentButton.locked = true;
			parentButton.refreshing = true;
			parentButton.handleMessage(new Event(parentButton, EventType.GUI, "press"));
			parentButton.refreshing = false;
			parentButton.locked = false;
		}
		if (!child.equals("")) {
			// The child is looked up only when the parent's text is shown, and it is searched
			// among all buttons.
			if (!parentButton.textHidden) {
				LevelButton childButton = null;
				for (int i = 0; i < levelButtons.size(); i++) {
					if (levelButtons.get(i).getSelectKey().equals(child)) {
						childButton = levelButtons.get(i);
						targetIndex = visibleItems.indexOf(childButton);
						break;
					}
				}
				if (childButton == null) {
					Logger.log(LogLevel.MAJOR, "Tried to get wrong LevelButton? Child not found. Name: "+levelName);
					Logger.log(LogLevel.MAJOR, "Parent: "+parent);
					Logger.log(LogLevel.MAJOR, "Child: "+child);
					return;
				}
				if (execute) {
					childButton.refreshing = true;
					childButton.handleMessage(new Event(childButton, EventType.GUI, "press"));
					childButton.refreshing = false;
				}
			}
		}
		if (rowCount >= 6) {
			// Puts the target about third from the top, clamped to 0..rowCount - 6. With rowCount
			// 10, target 9 gives 7, clamped to 4. Target 1 or -1 gives 0.
			scrollOffset = targetIndex - 2;
			while (scrollOffset > rowCount - 6) {
				scrollOffset --;
			}
			while (scrollOffset < 0) {
				scrollOffset ++;
			}
			updateContentPosition();
			updateVisibility();
		}
	}

	/**
	 * Returns every button to its unselected background, as a "deselect" does.
	 */
	public final void clearSelection() {
		for (LevelButton b : levelButtons) {
			b.setBackgroundColor(b.boundsSmall);
		}
	}

	public final void addLevels(ArrayList levels) {
		// Each element must be a BoltObject. Every addition reruns the full layout.
		for (int i = 0; i < levels.size(); i++) {
			BoltObject o = (BoltObject) levels.get(i);
			addLevel(o);
		}
	}

	@Override
	public final void init() {
		// Runs only once.
		if (initialized) return;
		super.init();
		// Places the window a quarter of the world width left of centre, with the sprite's top on
		// the world's top edge.
		position.set(-Engine.mainWorld.getBoundsWidth() / 4.0f, Engine.mainWorld.getBoundsTop() + sprite.getHeight() / 2);
		levelContents = DrawableObject.obtain("contents_obj");
		levelContents.position.set(0, 0, 1);
		// The 0.2 s tween makes scroll moves glide instead of jumping. step waits for it to finish
		// before updating visibility.
		levelContents.position.tween = new Tween();
		levelContents.position.tween.duration = 0.2f;
		levelContents.position.tween.easing = easing;
		embed(levelContents);
		categoryContents = DrawableObject.obtain("category_obj");
		categoryContents.position.set(0, 0, 1);
		categoryContents.position.tween = new Tween();
		categoryContents.position.tween.duration = 0.2f;
		categoryContents.position.tween.easing = easing;
		embed(categoryContents);
		background = DrawableObject.obtain("bg");
		background.setSize(960, 720);
		// The 960 × 720 background is centred 360 below the up button's lower edge, so it starts
		// at that edge.
		background.position.set(upButton.position.getX(), upButton.position.getY() + upButton.getBoundsHeight() / 2.0f + 360, 99);
		embed(background);
		hitArea = (Polygon) Shape.create(ShapeType.BOX);
		hitArea.scale.set(960, 720);
		hitArea.position.set(background.position.getX(), background.position.getY());
		if (isAndroid) {
		    GestureInterpreter gestureSensor = new GestureInterpreter(this);
		    // On Android a gesture sensor covers the background at z 999.
		    gestureSensor.position.set(background.position.getX(), background.position.getY(), 999);
			embed(gestureSensor);
		}
		Event.addListener(this, EventType.GUI);
		Event.addListener(this, EventType.MOUSE);
		hoverActive = false;
		updateContentPosition();
		updateVisibility();
	}

	@Override
	public final void step(float dt) {
		super.step(dt);
		// While the content is tweening, visibility is left alone. Once it stops, non-Android
		// builds send a mouse_move with the current mouse state each frame.
		boolean moving = !levelContents.position.isStationary();
		if (Engine.platformType != Platform.ANDROID && !moving) {
			Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", InputManager.getMouseState()));
		}
		if (!moving) updateVisibility();
	}

	public final void addLevel(BoltObject level) {
		// The index is the current count. After a removal it can equal an index that another
		// button already holds.
		addLevelButton(levelButtons.size(), level);
	}

	public final void removeLevel(BoltObject level) {
		// Removes only the first button that matches.
		for (int i = 0; i < levelButtons.size(); i++) {
			if (levelButtons.get(i).matches(level)) {
				removeLevelButton(levelButtons.get(i));
				break;
			}
		}
	}

	@Override
	public final Copyable createCopy() {
		LevelSelectWindow obj = new LevelSelectWindow(name);
		copyInto(obj);
		return obj;
	}

	public final boolean hasLevel(String levelName) {
		// Parsed like selectLevel. True if the parent key exists and, when a child is given, any
		// button has the child key, whether or not it belongs to that parent.
		String parent;
		String child;
		if (levelName.indexOf("|") == -1) {
			parent = levelName;
			child = "";
		} else {
			parent = levelName.substring(0, levelName.indexOf("|"));
			child = levelName.substring(levelName.indexOf("|") + 1);
		}
		LevelButton parentButton = null;
		for (int i = 0; i < levelButtons.size(); i++) {
			if (levelButtons.get(i).getSelectKey().equals(parent)) {
				parentButton = levelButtons.get(i);
				break;
			}
		}
		if (parentButton == null) return false;
		if (!child.equals("")) {
			LevelButton childButton = null;
			for (int i = 0; i < levelButtons.size(); i++) {
				if (levelButtons.get(i).getSelectKey().equals(child)) {
					childButton = levelButtons.get(i);
					break;
				}
			}
			if (childButton == null) return false;
		}
		return true;
	}

	public final void createTutorialCategories() {
		// Builds six hidden headers with index data 0–5, each tweened like the containers and
		// embedded in categoryContents (so init first). The tutorial header sits at z -1, the rest
		// at -2.
		tutorialCategory = DrawableObject.obtain("category_tutorial");
		tutorialCategory.position.set(0, 0, -1);
		tutorialCategory.sprite.setAsset(Asset.load("gfx/ui/category/tutorial_header"));
		tutorialCategory.setData("index", Integer.valueOf(0));
		tutorialCategory.position.tween = new Tween();
		tutorialCategory.position.tween.duration = 0.2f;
		tutorialCategory.position.tween.easing = easing;
		tutorialCategory.invisible = true;
		visibleItems.add(tutorialCategory);
		categoryContents.embed(tutorialCategory);
		funCategory = DrawableObject.obtain("category_fun");
		funCategory.position.set(0, 0, -2);
		funCategory.sprite.setAsset(Asset.load("gfx/ui/category/fun_header"));
		funCategory.setData("index", Integer.valueOf(1));
		funCategory.position.tween = new Tween();
		funCategory.position.tween.duration = 0.2f;
		funCategory.position.tween.easing = easing;
		funCategory.invisible = true;
		visibleItems.add(funCategory);
		categoryContents.embed(funCategory);
		easyCategory = DrawableObject.obtain("category_easy");
		easyCategory.position.set(0, 0, -2);
		easyCategory.sprite.setAsset(Asset.load("gfx/ui/category/easy_header"));
		easyCategory.setData("index", Integer.valueOf(2));
		easyCategory.position.tween = new Tween();
		easyCategory.position.tween.duration = 0.2f;
		easyCategory.position.tween.easing = easing;
		easyCategory.invisible = true;
		visibleItems.add(easyCategory);
		categoryContents.embed(easyCategory);
		trickyCategory = DrawableObject.obtain("category_tricky");
		trickyCategory.position.set(0, 0, -2);
		trickyCategory.sprite.setAsset(Asset.load("gfx/ui/category/tricky_header"));
		trickyCategory.setData("index", Integer.valueOf(3));
		trickyCategory.position.tween = new Tween();
		trickyCategory.position.tween.duration = 0.2f;
		trickyCategory.position.tween.easing = easing;
		trickyCategory.invisible = true;
		visibleItems.add(trickyCategory);
		categoryContents.embed(trickyCategory);
		hardCategory = DrawableObject.obtain("category_hard");
		hardCategory.position.set(0, 0, -2);
		hardCategory.sprite.setAsset(Asset.load("gfx/ui/category/hard_header"));
		hardCategory.setData("index", Integer.valueOf(4));
		hardCategory.position.tween = new Tween();
		hardCategory.position.tween.duration = 0.2f;
		hardCategory.position.tween.easing = easing;
		hardCategory.invisible = true;
		visibleItems.add(hardCategory);
		categoryContents.embed(hardCategory);
		insaneCategory = DrawableObject.obtain("category_insane");
		insaneCategory.position.set(0, 0, -2);
		insaneCategory.sprite.setAsset(Asset.load("gfx/ui/category/insane_header"));
		insaneCategory.setData("index", Integer.valueOf(5));
		insaneCategory.position.tween = new Tween();
		insaneCategory.position.tween.duration = 0.2f;
		insaneCategory.position.tween.easing = easing;
		insaneCategory.invisible = true;
		visibleItems.add(insaneCategory);
		categoryContents.embed(insaneCategory);
		classicMode = false;
	}

	public final void createClassicCategories() {
		// Builds three hidden headers with index data 0–2 and switches to classic mode. Headers
		// from an earlier createTutorialCategories stay embedded.
		classicCategory = DrawableObject.obtain("category_classic");
		classicCategory.position.set(0, 0, -2);
		classicCategory.sprite.setAsset(Asset.load("gfx/ui/category/category_classic"));
		classicCategory.setData("index", Integer.valueOf(0));
		classicCategory.position.tween = new Tween();
		classicCategory.position.tween.duration = 0.2f;
		classicCategory.position.tween.easing = easing;
		classicCategory.invisible = true;
		visibleItems.add(classicCategory);
		categoryContents.embed(classicCategory);
		deluxeCategory = DrawableObject.obtain("category_deluxe");
		deluxeCategory.position.set(0, 0, -2);
		deluxeCategory.sprite.setAsset(Asset.load("gfx/ui/category/category_deluxe"));
		deluxeCategory.setData("index", Integer.valueOf(1));
		deluxeCategory.position.tween = new Tween();
		deluxeCategory.position.tween.duration = 0.2f;
		deluxeCategory.position.tween.easing = easing;
		deluxeCategory.invisible = true;
		visibleItems.add(deluxeCategory);
		categoryContents.embed(deluxeCategory);
		endlessCategory = DrawableObject.obtain("category_endless");
		endlessCategory.position.set(0, 0, -2);
		endlessCategory.sprite.setAsset(Asset.load("gfx/ui/category/category_endless"));
		endlessCategory.setData("index", Integer.valueOf(2));
		endlessCategory.position.tween = new Tween();
		endlessCategory.position.tween.duration = 0.2f;
		endlessCategory.position.tween.easing = easing;
		endlessCategory.invisible = true;
		visibleItems.add(endlessCategory);
		categoryContents.embed(endlessCategory);
		classicMode = true;
	}

}
