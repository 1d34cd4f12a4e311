/*
 * Fills an achievement panel loaded from the "dat/award_panel" asset with one Reactant's name,
 * progress and description. init() runs its setup only once, shrinks the two long labels until
 * they fit, and changes the check sprite depending on the award's state before registering for GUI
 * and keyboard events.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.TextLabel;

public final class AchievementPanel extends DrawableObject{
	private Reactant award;


	public AchievementPanel(Reactant award){
		super("award_panel");
		this.award=award;
		this.link(Asset.load("dat/award_panel"));
	}
	
	@Override
	public final void init(){
		if(!this.initialized){
			super.init();
			TextLabel nameLabel=(TextLabel)this.findEmbedded("award_name_text");
			nameLabel.setContents(award.getLabel());
			// Each pass shrinks the label by 0.01 in both axes until its width is at most 954, so
			// a long name gets smaller rather than wider.
			while(nameLabel.getBoundsWidth()>954.f)
				nameLabel.scale.add(-.01f, -.01f);
			// Progress appears only for targets other than 1 on unfinished awards, with both
			// numbers truncated to int; progress 3.7 of 10 reads "Progress: 3 / 10".
			if(award.getTarget()!=1.f && !award.isComplete())
				((TextLabel)this.findEmbedded("progress_text")).setContents("Progress: "+(int)award.progress+" / "+(int)award.getTarget() );
			else
				this.findEmbedded("progress_text").invisible=true;
			TextLabel descTxt=(TextLabel)this.findEmbedded("description_text");
			descTxt.setContents(award.getDescription());
			descTxt.verticalSpacing+=12.f;
			while(descTxt.getBoundsWidth()>960.f)
				descTxt.scale.add(-.01f, -.01f);
			// Index 555 always gets the gaia sprite, whatever its completion state.
			if(award.getIndex()!=555){
				if(award.isComplete() ){
					DrawableObject check=this.findEmbedded("check");
					check.sprite.clear();
					check.sprite.setAsset(Asset.load("gfx/ui/check"));
					// Completed awards get the check sprite plus sparkles and a shine placed one
					// unit in front on z.
					check.addChild(new Sparkle(6.f, 0.5f, 0.f));
					ShineEffect shine=new ShineEffect("check");
					shine.position.set(0, 0, 1);
					check.embed(shine);
				}
			}
			else{
				DrawableObject award=this.findEmbedded("check");
				award.sprite.clear();
				award.sprite.setAsset(Asset.load("gfx/special/gaia"));
			}
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.KEYBOARD);
		}
	}
}
