/*
 * Builds a shop screen that reuses the custom-levels screen layout and lists purchasable items in
 * a LevelSelectWindow. init does the construction only once: it loads the layout, swaps the title
 * for a "shop" header, styles the back button, and loads numbered purchase-data assets into the
 * window. handleMessage sends Esc and the back button to returnToPreviousScene, and replaces the
 * award panel whenever a "show_shop_panel" GUI event arrives. onStart depends on selectWindow,
 * which init assigns.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;

public final class ShopScene extends Scene
{
	/**
	 * The award panel currently on the layer; it is replaced on each "show_shop_panel" message.
	 */
	private DrawableObject shopPanel = null;
	private LevelSelectWindow selectWindow = null;

	public ShopScene()
	{
		super("SceneShop");
		clearScreen = false;
	}

	/**
	 * Picks the destination from Engine.currentSceneName: the gameplay scene is fetched and
	 * reused, mode select is rebuilt, and any other name falls through to a new LevelSelectScene.
	 */
	private static void returnToPreviousScene()
	{
		if(Engine.currentSceneName.equals("SceneGameplay"))
		{
			Scene gamePlayScene = Engine.getScene(Engine.currentSceneName);
			// Sets updateEnabled back to true so the reused gameplay scene updates again once it
			// is shown.
			gamePlayScene.updateEnabled = true;
			GameController.showScreen(gamePlayScene);
		}
		else if(Engine.currentSceneName.equals("SceneModeSelect"))
		{
			GameController.showScreen(new ModeSelectScene());
		}
		else
		{
			GameController.showScreen(new LevelSelectScene());
		}
	}

	@Override
	public final void handleMessage(Event message)
	{
		// Esc returns to the previous scene
		if(message.type == EventType.KEYBOARD)
		{
			if(message.message.equals("escape_up"))
			{
				SoundInstance.play(SoundInstance.create("jingle_down", Asset.load("snd/sfx/jingle_down")));
				returnToPreviousScene();
				message.consume();
			}
		}

		// GUI messages
		if(message.type == EventType.GUI)
		{
			// back_btn returns to the previous scene
			if(message.source.name.equals("back_btn") && message.message.equals("press"))
			{
				returnToPreviousScene();
				message.consume();
			}

			if(message.message.equals("show_shop_panel"))
			{
				// The previous panel is removed first, so only one award panel is on the layer at
				// a time.
				Engine.activeLayer.remove(shopPanel);
				Engine.activeLayer.refresh();
				// message.data must hold a PurchaseData, or this cast throws.
				shopPanel = new AwardPanel((PurchaseData)message.data);
				Engine.activeLayer.add(shopPanel);
				// Placed at a quarter of the world width; a 1920-wide world gives x = 480, y = 50.
				shopPanel.position.set(Engine.mainWorld.getBoundsWidth()/4f, 50);

				message.consume();
			}
		}

		// Push any unhandled messages to the parent scene's processing
		if(!message.isConsumed())
		{
			super.handleMessage(message);
		}
	}

	@Override
	public final void init()
	{
		// The body runs only while initialized is false, and super.init() is called last.
		if(!initialized)
		{
			// Load shop screen
			DrawableObject root = DrawableObject.obtain("screen_contents");
			Asset asset = Asset.load("dat/custom_screen");
			root.link(asset);

			// Make it visible
			Engine.activeLayer.add(root);
			Engine.activeLayer.refresh();

			// Convert it from "CUSTOM LEVELS" to "SHOP"
			DrawableObject title = root.findEmbedded("custom_levels");
			ScreenHeader shopTitle = new ScreenHeader("shop");
			// The new header takes the old title's x and y at depth 10 before the old title is
			// unembedded.
			shopTitle.position.set(title.position.getX(), title.position.getY(), 10);
			root.embed(shopTitle);
			root.unembed(title);

			// Set back button style
			ToggleButton back = (ToggleButton)root.findEmbedded("back_btn");
			back.addState(new ButtonStyle("default", (BoltColor)BoxPresets.wideBox.createCopy(), "<<", "snd/sfx/on", "snd/sfx/jingle_down"));

			back.position.set(back.position.getX(), back.position.getY(), 16);

			// Add the LevelSelectWindow
			root.embed(new LevelSelectWindow("select_window"));

			// Load all purchase data items
			ArrayList<BoltObject> items = new ArrayList<BoltObject>();
			// Probes p0, p1, p2 ... and stops at the first failed load, so a gap in the numbering
			// ends the list.
			int i = 0;
			while(true)
			{
				asset = Asset.load("dat/p_data/p" + i);
				if(!asset.isFailed())
				{
					BoltObject object = BoltObject.create("obj");
					// Priority i keeps items in the order of their asset numbers.
					object.setPriority(i);

					PurchaseData data = (PurchaseData)asset.getItem(0);
					
					// Platform strings for the SKU supply the base from field 2, and fill the
					// title (field 3) and description (field 4) only where these are empty. A
					// short or bad array is logged, and the item is still added.
					String fields[] = Engine.platform.loadStrings(data.getSku());
					try
					{
						data.setBase(fields[2]);
						if(data.getTitle().equals("")) data.setTitle(fields[3]);
						if(data.getDescription().equals("")) data.setDescription(fields[4]);
					}
					catch(Exception e)
					{
						Logger.logMessage("Malformed purchase data!");
					}
					
					// An item counts as purchased when its SKU appears among the platform's
					// pending requests.
					data.setPurchased(Engine.platform.getPendingRequests().contains(data.getSku()));

					object.setData("p_data", (Object)data);
					items.add(object);
					i++;
				}
				else break;
			}

			// Create categories and populate
			selectWindow = (LevelSelectWindow)root.findEmbedded("select_window");
			// Categories are created before addLevels receives the items.
			selectWindow.createClassicCategories();
			selectWindow.addLevels(items);
			selectWindow.updateBounds();

			// Init complete
			super.init();
		}
	}
	
	@Override
	public final void onStart()
	{
		// Skipped in AWARDS mode; otherwise it needs selectWindow, which init assigns.
		if(GameController.gameMode != GameMode.AWARDS) selectWindow.selectFirstAvailable();
	}
}
