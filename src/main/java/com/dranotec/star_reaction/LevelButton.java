/*
 * A row in a level-select list that shows either a level set, a child level opened under a set, an
 * award, or a shop item, depending on the data that setLevelData binds. The constructor loads the
 * row layout; init() must run next, because it finds the icon that setLevelData then draws into,
 * and levelSet must be assigned before a set row is bound or any row is pressed. A press recolours
 * every row in the shared LevelSelectWindow, dispatches a GUI event that opens the matching panel,
 * and for an unlocked set inserts its levels as temporary child rows. The class is also the
 * Comparator that orders rows, first by difficulty and then by sort key or name.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.Comparator;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Tween;
import com.dranotec.bolt.platform.Tokenizer;

/**
 * Implemented as a raw Comparator, so compare receives Objects and casts both of them to
 * LevelButton.
 */
public final class LevelButton extends ToggleButton implements Comparator
{
	/**
	 * The owning window; its levelButtons list is walked on every press, and its width places set
	 * rows in setLevelData.
	 */
	public LevelSelectWindow levelSet        = null ;
	/**
	 * A non-null value marks this as a child row; it is taken from the "parent_set_button" data
	 * during setLevelData.
	 */
	public LevelButton       parentSetButton = null ;
	/**
	 * A LevelSet for a top row, a Level for a child row, or an object that carries "achievement"
	 * or "p_data" data.
	 */
	private BoltObject       levelData       = null ;
	private Reactant         achievement     = null ;
	private PurchaseData     shopItem        = null ;

	public ButtonNode    button         ;
	/**
	 * Background colours for the unselected and the selected state; they are filled in once, while
	 * boundsSmall is still null.
	 */
	public BoltColor     boundsSmall ;
	public BoltColor     boundsLarge ;
	private boolean      hasBeenSet    ;
	private DrawableObject icon ;
	/**
	 * Counts consecutive presses on this row; pressing any other row resets it to 0.
	 */
	public int   pressCount ;
	/**
	 * Set by obscureText and passed along with the show_level_set_panel event.
	 */
	public boolean textHidden ;
	private boolean initFinished ; // set once init() has run to the end

	public LevelButton(String name)
	{
		super(name) ;
		link(Asset.load("dat/level_button")) ;
		// Default, on, off, disabled
		getState("default").graphic = null ;
		getState("on"     ).graphic = null ;
		getState("off"    ).graphic = null ;
		getState("disabled").graphic = null ;
		// The embedded button whose fireMouseUp is called each time data is bound.
		button      = (ButtonNode)getChild("CButton") ;
		// A null boundsSmall tells setLevelData that the colours have not been chosen yet.
		boundsSmall = null ;
		boundsLarge = null ;
		hasBeenSet  = false ;
		animationStyle   = 1 ;
		pressCount = 0 ;
		textHidden = false ;
	}

	/**
	 * Builds a row from tag data whose root must be <LevelButton>; a different root posts an error
	 * event, but parsing goes on anyway. The value of each handled tag is read with a second
	 * next().
	 */
	public static LevelButton deserialize(String scriptData)
	{
		TagDataReader reader = new TagDataReader(scriptData) ;
		if (!reader.getRootTag().equals("<LevelButton>"))
		{
			GameError error = GameError.fromKey("data_cast_fail") ;
			error.addDetail(reader.getRootTag() + " =/= <LevelButton>") ;
			Event.post(EventType.ERROR, "data_cast_fail", error) ;
		}

		LevelButton result = new LevelButton("levbut") ;


		while (reader.hasNext())
		{
			String tag = reader.next() ;
			if (tag.equals("base"))
			{
				ToggleButton.deserialize(reader.next(), result) ;
			}
			else if (tag.equals("deserialize_action"))
			{
				result.addAction("<LevelButton>", reader.next()) ;
			}
		}

		return result ;
	}

	/**
	 * Masks the current label by turning each non-space character into '?' and keeping the spaces,
	 * so "Red Sun" becomes "??? ???".
	 */
	public final void obscureText()
	{
		textHidden = true ;
		TextLabel text = (TextLabel)findEmbedded("text") ;
		String contents = text.getContents() ;
		String result = "" ;
		for (int i = 0 ; i < contents.length() ; i++ )
		{
			if (contents.charAt(i) != ' ')
				result += "?" ;
			else
				result += " " ;
		}
		setLabel(result) ;
	}

	/**
	 * Checks in order: award count (5, 10, 15, 20 or 30), then shop category, then missing data
	 * (INSANE), then the category of this row's own set or its parent's set. An award count such
	 * as 12 matches no case and falls through to the later checks.
	 */
	public final Difficulty getDifficulty()
	{
		if (achievement != null)
		{
			switch (achievement.getCount())
			{
				case   5: return Difficulty.FUN ;
				case  10: return Difficulty.EASY ;
				case  15: return Difficulty.TRICKY ;
				case  20: return Difficulty.HARD ;
				case  30: return Difficulty.INSANE ;
				default : break ;
			}
		}

		if (shopItem != null)
		{
			String category = shopItem.getCategory() ;
			if (category.equals("classic")) return Difficulty.TUTORIAL ;
			else
			if (category.equals("deluxe" )) return Difficulty.FUN ;
			else
			if (category.equals("endless")) return Difficulty.EASY ;
		}

		if (levelData == null) return Difficulty.INSANE ;

		if (parentSetButton == null)
			return ((LevelSet)levelData).category ;
		else
			return ((LevelSet)parentSetButton.levelData).category ;
	}

	/**
	 * Top rows use their priority, and rows without data use 99999 so they sort last. A child row
	 * adds a small offset to its parent's key, so it sorts just after its parent: parent priority
	 * 3 with child priority 2 gives 3 + 0.00001 + 0.00002 = 3.00003.
	 */
	public final float getSortKey()
	{
		if (levelData == null)
			return 99999 ;

		if (parentSetButton == null)
			return levelData.getPriority() ;
		else
			return parentSetButton.getSortKey() + 0.00001f + levelData.getPriority() * 0.00001f ;
	}

	/**
	 * Returns -1 for award rows, shop rows and child rows. For a set row it returns the first
	 * level that is INCOMPLETE or LOCKED, or -1 if every level is past those states; levelData
	 * must be non-null.
	 */
	public final int findFirstIncompleteIndex()
	{
		if (levelData.hasData("achievement") || shopItem != null) return -1 ;

		if (parentSetButton == null)
		{
			LevelSet set = (LevelSet)levelData ;
			for (int i = 0 ; i < set.getLevelCount() ; i++ )
			{
				if (set.getLevel(i).status == LevelStatus.INCOMPLETE ||
				    set.getLevel(i).status == LevelStatus.LOCKED      )
				{
					return i ;
				}
			}
		}

		return -1 ;
	}

	/**
	 * Only the state copied by ToggleButton.copyInto is transferred; this method does not touch
	 * the fields declared here.
	 */
	@Override
	public final Copyable copyInto(Copyable object)
	{
		LevelButton result ;
		if (object == null)
			result = new LevelButton(new String(name)) ;
		else
			result = (LevelButton)object ;

		super.copyInto((Copyable)result) ;
		return (Copyable)result ;
	}

	/**
	 * Stores the value as the priority of the bound data, which getSortKey reads.
	 */
	public final void select(int buttonValue)
	{
		levelData.setPriority(buttonValue) ;
	}

	/**
	 * Handles only "press" GUI events sent by this row; any other event that is not consumed goes
	 * on to ToggleButton.
	 */
	@Override
	public final void handleMessage(Event event)
	{
		if (event.type    == EventType.GUI &&
		    event.source  == this          &&
		    event.message.equals("press")  )
		{
			++pressCount ;

			// Every row in the list, this one included, gets its small colour unless it is
			// special, and every other row loses its press count and tint. This row is then raised
			// to its large colour below, so exactly one row shows as selected. Each row here must
			// have levelData bound.
			for (LevelButton levelButton : levelSet.levelButtons)
			{
				if (levelButton != this )
				{
					levelButton.pressCount = 0 ;
					levelButton.color.set( 1, 1, 1, 1 ) ;
				}

				if (!levelButton.levelData.hasData("special"))
					levelButton.setBackgroundColor(levelButton.boundsSmall) ;
			}
			if (!levelData.hasData("special"))
				setBackgroundColor(boundsLarge) ;

			// A child row also highlights its parent set and opens the panel for the single level.
			if (parentSetButton != null)
			{
				parentSetButton.setBackgroundColor(parentSetButton.boundsLarge) ;
				if (!levelData.hasData("special")) {
					Event.dispatch(new Event(this, EventType.GUI, "show_level_panel", this.levelData)) ;
				}
			}
			else
			if (achievement == null && shopItem == null)
			{
				// The rows opened under a set (this one or another) close first, so a second press
				// does not add them again; the list then scrolls back to this row.
				if (levelSet.removeTemporaryLevels())
					levelSet.selectLevel(getSelectKey(), false) ;
				if (!levelData.hasData("special")) {
					Event.dispatch(new Event(this, EventType.GUI, "show_level_set_panel", new Object[] { this.levelData, textHidden })) ;
					LevelSet levelSet = (LevelSet)levelData ;
					// Locked sets open their panel but insert no child rows.
					if (!levelSet.locked) {
						for (int i = 0 ; i < levelSet.getLevelCount() ; i++ )
						{
							Level level = levelSet.getLevel(i) ;
							level.setData("parent_set_button", this) ;
							// Each level is inserted directly after this set's own index, keeping
							// the list in display order. The parent_set_button marker makes
							// setLevelData bind it as a child row.
							this.levelSet.addLevelButton(((Integer)getData("index")).intValue() + i + 1, level) ;
						}
					}
					// In edit mode an "Add level" row goes after the last inserted level. Priority
					// 9999 gives it the largest child sort key.
					if (GameController.editMode) {
						Level newButton = new Level("Add level") ;
						newButton.setPriority(9999) ;
						newButton.setData("special", "new_level_btn") ;
						newButton.setData("parent_set_button", this) ;
						this.levelSet.addLevelButton(((Integer)getData("index")).intValue() + levelSet.getLevelCount() + 1, newButton) ;
					}
				}
			}
			else
			if (achievement != null) {
				boolean quintetSpecial = achievement.getLabel().equals("Quintet") ;
				if (quintetSpecial)
				{
					// The tint fades with each press: after 1 press the colour is 0.8, giving (1,
					// 0.64, 0.8); after 5 presses it is 0, giving (1, 0, 0).
					float color = 1.0f - pressCount / 5.0f ;
					this.color.set(1, 0.8f*color, color, 1) ;
				}

				// Pressing the Quintet award five times reveals a hidden award
				if (quintetSpecial && pressCount >= 5)
				{
					// Records the find in the save data and pushes a MISC history entry before the
					// award is shown.
					Engine.getSaveData().setData("quintet_ee_found", "True") ;
					ActionHistory.push(new ActionHistory(ActionType.MISC)) ;
					Reactant hiddenAward = new Reactant(555, "Gaia", "\"The Earth's look had changed, but, glowing in\nthe sky, it was as beautiful as ever.\nBuildings replaced the forests, rivers\nbecame roads, but the villages held\nonly smiling faces.\nBut the Earth was the only one that looked sad.\"\n-A wise game", 5, 1) ;
					// Progress is set to 1.0 so the award panel shows it as fully reached.
					hiddenAward.progress = 1.0f ;
					Event.dispatch(new Event(this, EventType.GUI, "show_award_panel", hiddenAward)) ;
				}
				else
				Event.dispatch(new Event(this, EventType.GUI, "show_award_panel", this.achievement)) ;
			}
			else
			if (shopItem != null) {
				Event.dispatch(new Event(this, EventType.GUI, "show_shop_panel", this.shopItem)) ;
			}

			// Special rows, whether child or top-level, also request the creation of a new set or
			// a new level through a separate event.
			if (levelData.hasData("special"))
			{
				if (((String)levelData.getData("special")).equals("new_level_set_btn"))
					Event.dispatch(new Event(this, EventType.GUI, "make_new_level_set")) ;
				else
				if (((String)levelData.getData("special")).equals("new_level_btn"))
					Event.dispatch(new Event(this, EventType.GUI, "make_new_level")) ;
			}

			// The event is stopped after visibility is refreshed, which keeps a press from also
			// reaching ToggleButton.
			levelSet.updateVisibility() ;
			event.stop() ;
		}
		if (!event.isConsumed())
			super.handleMessage(event) ;
	}

	/**
	 * Returns an empty name for award rows and child rows; a set row returns the name of its level
	 * at the given index.
	 */
	public final String getChildName(int index)
	{
		if (levelData.hasData("achievement"))
			return "" ;
		else
		if (parentSetButton != null)
			return "" ;
		else
			return ((LevelSet)levelData).getLevel(index).name ;
	}

	@Override
	public final void init()
	{
		// Repeated calls do nothing, so the tween and the bounds flags are set up only once.
		if (initialized) return ;
		super.init() ;
		setSize(960, 120) ;
		// The hit box is the row's own 960 x 120: the children's bounds are fixed (see below), so
		// they go stale when the row moves and would stretch the box over the neighbouring rows.
		useDimensions = true ;
		// A 0.2-second tween makes position changes animate, for example when rows shift as child
		// rows are inserted.
		position.tween = new Tween() ;
		position.tween.duration = 0.2f ;
		position.tween.easing = LevelSelectWindow.easing ;
		icon = findEmbedded("icon") ;
		icon.visible = false ;

		// Every embedded drawable except the text label gets fixed bounds and ignores scale and
		// rotation. The text is left out because setLabel measures its bounds width as it shrinks
		// it.
		for (DrawableObject drawable : getAllEmbeddedRecursive())
		{
			if (!drawable.name.equals("text"))
			{
				drawable.boundsFixed = true ;
				drawable.ignoreScaleRotation = true ;
			}
		}
		initFinished = true ;
	}

	/**
	 * Requires init() to have run, since icon is dereferenced at once. The first matching kind
	 * wins, in this order: award, shop item, child level, then set.
	 */
	public final void setLevelData(BoltObject levelData)
	{
		this.levelData = levelData ;
		icon.sprite.clear() ;
		// The icon is anchored to the row's left edge.
		icon.position.set(-getBoundsWidth() / 2.0f, 0) ;
		icon.scale.set(1, 1);

		if (levelData.hasData("achievement")) {
			achievement = (Reactant)levelData.getData("achievement") ;
			setLabel(achievement.getLabel()) ;
			if (achievement.isComplete())
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_award/earned")) ;
			else
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_award/unearned")) ;
		} else if (levelData.hasData("p_data")) {
			shopItem = (PurchaseData)levelData.getData("p_data") ;
			String title = shopItem.getTitle() ;

			setLabel((new Tokenizer(title, "\n")).next()) ;
			if (shopItem.isPurchased())
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_award/earned")) ;
			else
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_award/unearned")) ;
		} else if (levelData.hasData("parent_set_button")) {
			parentSetButton = (LevelButton)levelData.getData("parent_set_button") ;
			// The marker is removed after it is read, so the Level holds no reference to the
			// button; a later press sets it again before rebinding.
			levelData.removeData("parent_set_button") ;
			// Child rows are indented by 40 units and tagged "temporary".
			findEmbedded("text").position.translate(40, 0) ;
			addTag("temporary") ;
			if (!levelData.hasData("special"))
			{
				if (((Level)levelData).status == LevelStatus.GOLD)
					icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/gold")) ;
				else
				if (((Level)levelData).status == LevelStatus.SILVER)
					icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/silver")) ;
				else
				if (((Level)levelData).status == LevelStatus.BRONZE)
					icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/bronze")) ;
				else
				if (((Level)levelData).status == LevelStatus.INCOMPLETE)
					icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/incomplete")) ;
				else
				if (((Level)levelData).status == LevelStatus.LOCKED)
					icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/locked")) ;
			}
		} else {
			// Aligns the set row with the window's left edge, plus a 5-unit margin: a 1000-wide
			// window and a 960-wide row give -500 + 480 + 5 = -15.
			position.set(-levelSet.getBoundsWidth() / 2.0f + this.getBoundsWidth() / 2.0f + 5, 0) ;
			if (!levelData.hasData("special"))
			{
				icon.scale.set(1, 1) ;
				switch (((LevelSet)levelData).getStatus())
				{
					case LOCKED:
						icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/locked")) ;
						break ;
					case INCOMPLETE:
						icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/incomplete")) ;
						break ;
					case BRONZE:
						icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/bronze")) ;
						break ;
					case SILVER:
						icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/silver")) ;
						break ;
					case GOLD:
						icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/gold")) ;
						break ;
					default:
						break ;
				}
			}
		}
		// Special rows replace any status icon with a plus icon, in the child or the parent style.
		if (levelData.hasData("special"))
		{
			icon.sprite.clear() ;
			if (parentSetButton != null)
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_child/plus")) ;
			else
				icon.sprite.setAsset(Asset.load("gfx/ui/level_button/status_parent/plus")) ;
		}
		// The origin is shifted by half the sprite width so the icon lines up from the row's edge.
		icon.origin.set(-icon.sprite.getWidth() / 2, 0) ;

		button.fireMouseUp() ;

		// Award and shop rows keep the label set above, and all other rows show the data's name.
		if (achievement == null && shopItem == null)
			setLabel(levelData.name) ;

		// Colours are chosen only on the first binding, so rebinding a row keeps its original
		// colours.
		if (boundsSmall == null)
		{
			// TUTORIAL is the default for award counts that match no case.
			Difficulty difficulty = Difficulty.TUTORIAL ;
			if (achievement == null && shopItem == null)
				difficulty = (parentSetButton == null ? (((LevelSet)levelData).category) : ((LevelSet)parentSetButton.levelData).category) ;
			else if (achievement != null)
			{
				switch (achievement.getCount())
				{
					case   5: difficulty = Difficulty.FUN ;    break ;
					case  10: difficulty = Difficulty.EASY ;   break ;
					case  15: difficulty = Difficulty.TRICKY ; break ;
					case  20: difficulty = Difficulty.HARD ;   break ;
					case  30: difficulty = Difficulty.INSANE ; break ;
					default : break ;
				}
			} else {
				// Shop rows take their colours straight from their category and skip the
				// difficulty table below. An unknown category leaves boundsSmall null.
				String category = shopItem.getCategory() ;
				if (category.equals("classic"))
				{
					boundsSmall = new BoltColor(83.0f, 57.0f, 29.0f, 1.0f) ;
					boundsLarge = new BoltColor(154.0f, 105.0f, 54.0f, 1.0f) ;
				}
				else
				if (category.equals("deluxe"))
				{
					boundsSmall = new BoltColor(83.0f, 80.0f, 35.0f, 1.0f) ;
					boundsLarge = new BoltColor(154.0f, 148.0f, 64.0f, 1.0f) ;
				}
				else
				if (category.equals("endless"))
				{
					boundsSmall = new BoltColor(29.0f, 83.0f, 33.0f, 1.0f) ;
					boundsLarge = new BoltColor(55.0f, 153.0f, 61.0f, 1.0f) ;
				}
			}

			if (shopItem == null) {
				switch (difficulty)
				{
					case TUTORIAL:
						boundsSmall = new BoltColor(83.0f, 28.0f, 79.0f, 1.0f) ;
						boundsLarge = new BoltColor(154.0f, 53.0f, 148.0f, 1.0f) ;
						break ;
					case FUN:
						boundsSmall = new BoltColor(36.0f, 49.0f, 83.0f, 1.0f) ;
						boundsLarge = new BoltColor(68.0f, 92.0f, 154.0f, 1.0f) ;
						break ;
					case EASY:
						boundsSmall = new BoltColor(29.0f, 83.0f, 33.0f, 1.0f) ;
						boundsLarge = new BoltColor(55.0f, 153.0f, 61.0f, 1.0f) ;
						break ;
					case TRICKY:
						boundsSmall = new BoltColor(83.0f, 80.0f, 35.0f, 1.0f) ;
						boundsLarge = new BoltColor(154.0f, 148.0f, 64.0f, 1.0f) ;
						break ;
					case HARD:
						boundsSmall = new BoltColor(83.0f, 57.0f, 29.0f, 1.0f) ;
						boundsLarge = new BoltColor(154.0f, 105.0f, 54.0f, 1.0f) ;
						break ;
					case INSANE:
						boundsSmall = new BoltColor(83.0f, 27.0f, 27.0f, 1.0f) ;
						boundsLarge = new BoltColor(154.0f, 49.0f, 49.0f, 1.0f) ;
						break ;
					default: break ;
				}
			}
			setBackgroundColor(boundsSmall) ;
		}
	}

	/**
	 * Both modes sort by difficulty ordinal first. Outside CUSTOM, ties go to the sort key. In
	 * CUSTOM, child, data-less and special rows also tie on the sort key, while plain set rows
	 * compare by name case-insensitively, so "alpha" comes before "Beta".
	 */
	@Override
	public final int compare(Object a, Object b)
	{
		LevelButton first  = (LevelButton)a ;
		LevelButton second = (LevelButton)b ;
		if (GameController.gameMode != GameMode.CUSTOM)
		{
			if (first == null || second == null) return 0 ;
			if (first.getDifficulty().ordinal() < second.getDifficulty().ordinal()) return -1 ;
			if (first.getDifficulty().ordinal() > second.getDifficulty().ordinal()) return 1 ;

			//INVARIANT: These are at the same level of difficulty
			if(first.getDifficulty()==second.getDifficulty())
			{
				return first.getSortKey() < second.getSortKey() ? -1 :
				(first.getSortKey() == second.getSortKey() ? 0 : 1) ;
			}
		} else {
			if (first == null || second == null) return 0 ;

			if (first.getDifficulty().ordinal() < second.getDifficulty().ordinal()) return -1 ;
			if (first.getDifficulty().ordinal() > second.getDifficulty().ordinal()) return 1 ;

			if (first.getDifficulty() == second.getDifficulty()) {
				if (first.parentSetButton != null || second.parentSetButton != null ||
				    first.levelData       == null || second.levelData       == null ||
				    first.levelData.hasData("special") || second.levelData.hasData("special"))
				{
					return first.getSortKey() < second.getSortKey() ? -1 :
					(first.getSortKey() == second.getSortKey() ? 0 : 1) ;
				}
				else {
					if (first.levelData  == null) return -1 ;
					if (second.levelData == null) return  1 ;

					return String.CASE_INSENSITIVE_ORDER.compare(first.levelData.name, second.levelData.name) ;
				}
			}
		}
		return 1 ;
	}

	/**
	 * Matches by identity: shop rows against their PurchaseData, all other rows against their
	 * bound data; a row with no data matches nothing.
	 */
	public final boolean matches(BoltObject item)
	{
		if (shopItem == null)
			return levelData == null ? false : levelData == item ;
		else
			return shopItem == item ;
	}

	@Override
	public final Copyable createCopy()
	{
		Copyable newButton = new LevelButton(name) ;
		return copyInto(newButton) ;
	}

	/**
	 * The scale drops by 0.01 per step until the label's right edge, measured from the row's left
	 * edge, lies within width minus 10. For example, in a 960-wide row with the text at x = -440,
	 * the label shrinks until its width is at most 910.
	 */
	@Override
	public final void setLabel(String text)
	{
		setAllLabels(text) ;
		TextLabel textChild = (TextLabel)findEmbedded("text") ;
		if (textChild != null) {
			textChild.visible = false ;
			textChild.setContents(text) ;
			// Shrink the label until it fits inside the button
			while (textChild.position.getX() - -getBoundsWidth() / 2.0f + textChild.getBoundsWidth() > getBoundsWidth() - 10)
				textChild.scale.add(-0.01f, -0.01f) ;
		}
	}

	/**
	 * The key that selectLevel uses to scroll back to this row: the SKU for shop rows, the data
	 * name otherwise.
	 */
	public final String getSelectKey()
	{
		if (shopItem == null)
			return (levelData == null ? "null level data..." : levelData.name) ;
		else
			return shopItem.getSku() ;
	}

	/**
	 * Only shop rows can report earned; award rows always return false here.
	 */
	public final boolean isEarned()
	{
		return (shopItem == null ? false : shopItem.isPurchased()) ;
	}
}
