package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.TextLabel;

/**
 * Panel for one PurchaseData award. Its purchase button has the states default, disabled and
 * purchased.
 */
public final class AwardPanel extends DrawableObject {
	private PurchaseData award;
	private ToggleButton purchaseButton;
	
	/** Simple constructor. */
	public AwardPanel(PurchaseData award) {
		super("award_panel");
		
		this.award = award;
		
		// Load base data.
		this.link(Asset.load("dat/award_panel"));
	}
	
	// ----------
	// INHERITED
	// ----------
	
	/** Responds to events. */
	@Override
	public void handleMessage(Event event) {
		// User wants to purchase.
		if (event.type == EventType.GUI && event.source == this.purchaseButton && event.message.equals("press")) {
			// Get SKU.
			String sku = this.award.getSku();
			
			// Begin purchase.
			Engine.platform.handleCommand(new Object[] {"mode_android_1", sku, sku.substring(sku.lastIndexOf(".") + 1), false});
			event.consume();
			
		// Award purchased.
		} else if (event.type == EventType.GAME && event.message.equals("purchased_" + this.award.getSku())) {
			// Mark as purchased.
			this.award.setPurchased(true);
			
			// Get the level select window.
			LevelSelectWindow window = (LevelSelectWindow)Engine.activeLayer.get("screen_contents").findEmbedded("select_window");
			
			// Update the level select window.
			if (window != null) {
				// The order is fixed: clear the selection, remove the level and its child by
				// p_data, then select it again by SKU.
				window.clearSelection();
				window.removeLevel(this.award);
				BoltObject data = BoltObject.create("obj");
				data.setData("p_data", (Object)this.award);
				window.addLevel(data);
				window.selectLevel(this.award.getSku(), true);
			}
			// Show the shop panel.
			Event.dispatch(new Event(this, EventType.GUI, "show_shop_panel", this.award));
			
			// Consume the event.
			event.consume();
		}
	}
	
	/** Initializes the object. */
	@Override
	public void init() {
		if (!this.initialized) {
			super.init();
			
			System.err.println("INITIALIZING NEW SHOPPANEL: " + this.award.isPurchased());
			
			// Resize title text.
			TextLabel awardName = (TextLabel)this.findEmbedded("award_name_text");
			awardName.setContents(this.award.getTitle());
			// Shrinks the scale in 0.01 steps until the title is at most 954 wide. The description
			// below uses 960.
			while (awardName.getBoundsWidth() > 954) {
				awardName.scale.add(-0.01f, -0.01f);
			}
			
			// Resize description text.
			TextLabel descriptionText = (TextLabel)this.findEmbedded("description_text");
			descriptionText.setContents(this.award.getDescription());
			descriptionText.verticalSpacing += 12;
			while (descriptionText.getBoundsWidth() > 960) {
				descriptionText.scale.add(-0.01f, -0.01f);
			}
			descriptionText.position.translate(0, -150);
			
			// Locate progress text, if needed.
			boolean available = true;
			// An empty required SKU means there is no requirement. available stays true when there
			// is no requirement or the award is already purchased.
			if (!this.award.getRequiredSku().equals("") && !this.award.isPurchased()) {
				// Set text.
				TextLabel progressText = (TextLabel)this.findEmbedded("progress_text");
				progressText.setContents(this.award.getRequiredText());
				progressText.position.translate(0, -50);
				progressText.color.set(0.8f, 0.1f, 0.1f, 1);
				
				// Hide if player already has required SKU.
				available = Engine.platform.getPendingRequests().contains(this.award.getRequiredSku());
				if (available) {
					progressText.invisible = true;
				}
				
				// Hide if award is purchased or has no requirement.
			} else {
				this.findEmbedded("progress_text").invisible = true;
			}
			
			// Add purchase button.
			this.purchaseButton = new ToggleButton("purchase_btn");
			this.purchaseButton.link(Asset.load("dat/button_big"));
			ButtonStyle defaultStyle = new ButtonStyle("default", (BoltColor)BoxPresets.tallBox.createCopy(), "Get it!", "snd/sfx/on", "snd/sfx/off");
			this.purchaseButton.addState(defaultStyle);
			ButtonStyle disabledStyle = new ButtonStyle("disabled", (BoltColor)BoxPresets.cube.createCopy(), "Get it!", "snd/sfx/on", "snd/sfx/off");
			this.purchaseButton.addState(disabledStyle);
			ButtonStyle purchasedStyle = new ButtonStyle("purchased", (BoltColor)BoxPresets.cube.createCopy(), "Purchased", "snd/sfx/on", "snd/sfx/off");
			this.purchaseButton.addState(purchasedStyle);
			this.purchaseButton.position.set(0, 350, 1);
			this.embed(this.purchaseButton);
			
			// Disable if player lacks the required SKU.
			if (!available) {
				this.purchaseButton.setState("disabled");
			}
			
			// Set check position.
			DrawableObject check = this.findEmbedded("check");
			check.position.translate(0, -65);
			check.scale.set(0.8f, 0.8f);
			
			// Show particles and info if purchased.
			if (this.award.isPurchased()) {
				// Switch to unlocked texture.
				check.sprite.clear();
				check.sprite.setAsset(Asset.load("gfx/ui/check"));
				
				// Add sparkle.
				check.addChild(new Sparkle(6.0f, 0.5f, 0));
				ShineEffect shine = new ShineEffect("check");
				shine.position.set(0, 0, 1);
				check.embed(shine);
				
				// Inform user.
				this.purchaseButton.setState("purchased");
				((ButtonNode)this.purchaseButton.getChild("CButton")).disable();
			}
			
			// Listen to events.
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.KEYBOARD);
			Event.addListener(this, EventType.GAME);
		}
	}
}
