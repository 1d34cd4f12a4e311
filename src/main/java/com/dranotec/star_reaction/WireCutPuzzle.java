/*
 * Simulates a wire of 31 sprite segments laid along a random Bezier curve between two fixed
 * anchors, which the player cuts by dragging from its start end to its far end. Mouse events build
 * stroke lines and light up the segments traced so far. Releasing near the far end, or with a
 * stroke crossing its last two hit boxes, calls cut(); straying or releasing elsewhere calls
 * penalize(). cut() starts a Verlet simulation in step() that lets the two halves fall apart, and
 * penalize() walks the helper cursor back and re-enables input through triggers. enable() must run
 * before input is accepted, since it creates the helper that the mouse handlers move.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BezierCurve;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoundingBoxNode;
import com.dranotec.bolt.DistanceConstraint;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.InputManager;
import com.dranotec.bolt.Line;
import com.dranotec.bolt.Link;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.ResponseTarget;
import com.dranotec.bolt.Shape;
import com.dranotec.bolt.ShapeType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TransferMode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Vec3;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;

import java.util.ArrayList;

public final class WireCutPuzzle extends DrawableObject{
	/**
	 * Relaxation runs only while this is above zero; step() lowers it by 0.025 on each quiet step
	 * and restores maxStiffness on movement, so starting from 0.75 about 30 quiet steps in a row
	 * freeze the wire.
	 */
	private float stiffness=0.75f;
	private float maxStiffness=0.75f;
	/**
	 * Limit for ten times the mean per-segment movement in a step; at or below it the wire counts
	 * as settling.
	 */
	private float slackLimit=11.f;
	private float dampingFactor=0.65f;
	/**
	 * Pixel radius around the start segment in which a press begins a drag, and also the farthest
	 * a drag sample may be from its nearest segment before the trace fails.
	 */
	private float cutDistance=75.f;
	private float length;
	public boolean defused;
	public boolean simulating;
	private DrawableObject helper;
	public boolean wireEnabled;
	public boolean acceptingInput;
	private ArrayList segments;
	private ArrayList spares;
	private ArrayList constraints;
	/**
	 * points, prevPoints and velocities are parallel lists with one entry per segment, indexed
	 * like segments.
	 */
	private ArrayList points;
	private ArrayList prevPoints;
	private ArrayList velocities;
	/**
	 * lastX and lastY at -9999 mean no stroke sample has been taken since the press.
	 */
	private float lastY;
	private float lastX;
	private float leftX;
	private float leftY;
	private float rightX;
	private float rightY;
	private float segmentLength;
	private boolean mirrored;
	private boolean dragging;
	private boolean [] cutFlags;
	private ArrayList cutLines;
	public float offset;
	/**
	 * Which of segments 0 and 30 is the start and which is the end depends on mirrored.
	 */
	private DrawableObject startSegment;
	private DrawableObject endSegment;
	private DrawableObject nearEndSegment;

	protected WireCutPuzzle(float length, float leftY, float rightY){
		super("wire");
		
		this.length=length;
		defused=false;
		simulating=false;
		helper=null;
		wireEnabled=true;
		acceptingInput=false;
		
		this.segments=new ArrayList();
		this.spares=new ArrayList();
		this.constraints=new ArrayList();
		this.points=new ArrayList();
		this.prevPoints=new ArrayList();
		this.velocities=new ArrayList();

		this.lastY=-9999.f;
		this.lastX=-9999.f;
		
		this.leftX=-430.f;
		this.leftY=leftY;
		this.rightX=430.f;
		this.rightY=rightY;

		this.segmentLength=length/31.f;
		
		this.mirrored=MathUtil.coinFlip();
		
		float totalLength=0.f;
	
		// Control points sit 200–300 px either side of x=0 and 100–200 px off the anchor heights,
		// and the vertical offset's sign flips when rightY exceeds leftY.
		float varianceX=200.f+(float)Math.random()*100.f;
		float varianceY=100.f+(float)Math.random()*100.f;
		if(rightY>leftY)
			varianceY*=-1.f;
		
		BezierCurve curve=new BezierCurve(
			new float[] { this.leftX, leftY },
			new float[] { this.rightX, rightY },
			new float[] { 0.f+varianceX, leftY+varianceY },
			new float[] { 0.f-varianceX, rightY-varianceY },
			30
		);
		
		// Takes 31 curve points; totalLength sums the 30 gaps between neighbouring points.
		for(int i=0; i<31; ++i){
			float x=curve.points[i].getX();	
			float y=curve.points[i].getY();	
			this.points.add(new Vec3(x, y));
			this.prevPoints.add(new Vec3(x, y));
			this.velocities.add(new Vec3(0.f, 0.f));
			totalLength+=(i>0)?MathUtil.distance(
				x, y, 
				((Vec3)this.points.get(i-1)).getX(), 
				((Vec3)this.points.get(i-1)).getY()
			):0.f;
		}
		this.segmentLength=0.f;

			for(int i=0; i<31; ++i){
				DrawableObject segment=DrawableObject.obtain("segment");
				segment.sprite.setAsset(Asset.load("gfx/stars/bomb_wire"));
				segment.sprite.addSprite("glow", Asset.load("gfx/stars/bomb_wire_glow"));
				// segmentLength is 0 here, so segments start with zero width until step() sets
				// their x scale.
				segment.scale.set(1.f*segmentLength, 1.f);

				this.embed(segment);
				this.segments.add(segment);

				// Unmirrored, the drag starts at segment 0 and ends at 30, with 29 as the near-end
				// neighbour; mirrored, it starts at 30 and ends at 0, with 1 as the neighbour.
				if(!mirrored){
					if(i==0){
						this.startSegment=segment;
					}
					else if(i==30){
						this.endSegment=segment;
					}
					else if(i==29){
						this.nearEndSegment=segment;
					}
				}
				else{
					if(i==0){
						this.endSegment=segment;
					}
					else if(i==30){
						this.startSegment=segment;
					}
					else if(i==1){
						this.nearEndSegment=segment;	
					}
				}


				// Each segment after the first gets a PULL constraint to its predecessor with rest
				// length 40, collected in constraints.
				if(i>0){
					DistanceConstraint segmentLink=new DistanceConstraint(
						"wire_constraint", 
						TransferMode.PULL, 
						ResponseTarget.BOTH, 
						ResponseTarget.BOTH, 
						segment, 
						(DrawableObject)this.segments.get(i-1)
					);
					segmentLink.restLength=40.f;
					segmentLink.velocityShare=1.f;
					segmentLink.moveShare=1.f;
					this.constraints.add(segmentLink);
					
				}
			}
			// The rest distance used by step() is the polyline length divided by 31, not 30, so it
			// is a little under the mean gap; a 930 px curve gives 30 px against a mean gap of 31
			// px.
			this.segmentLength=totalLength/31.f;
			this.dragging=false;
			this.cutFlags=new boolean[31];
			this.cutLines=new ArrayList();
			
			this.offset=0.f;

		Event.addListener(this, EventType.MOUSE);
		Event.addListener(this, EventType.GAME);
	
	}

	/**
	 * Marks the wire defused and starts the fall in step(), drops the drag hit boxes, and spawns a
	 * lightning spark emitter with a 2400 y drift at the middle segment (index 15 of 31), where
	 * step() splits the wire. Parent must be a DrawableObject, since the particle group is
	 * embedded in it; the parent then receives a "wire_defuse" GAME event.
	 */
	private void cut(){
		SoundInstance.play(SoundInstance.create("snip", Asset.load("snd/sfx/snip")));
		this.defused=true;
		this.simulating=true;
	
		for(Object object: this.segments ){
			DrawableObject segment=(DrawableObject)object;
			segment.removeChildByName("segment_bb");
		}
		ParticleGroup pg=new ParticleGroup("wire_spark_psys");
		LightningLine boltLine=new LightningLine("part", new BoltColor(1.f, .9f, .7f, 1.f));
		boltLine.boundsFixed=true;
		boltLine.registerByName=false;
		boltLine.drawingSubtree=true;


		float emitX=((DrawableObject)this.segments.get(this.segments.size()/2)).position.getWorldXY()[0];
		float emitY=((DrawableObject)this.segments.get(this.segments.size()/2)).position.getWorldXY()[1];
		ParticleEmitter particleGen=new ParticleEmitter("gen1", boltLine);
		particleGen.emitRate=60.f;
		particleGen.holdEmission=true;
		particleGen.spawnSpeed.setMin(0.f);
		particleGen.spawnSpeed.setMax(0.f);
		particleGen.lifeBase=3.f;
		particleGen.emitPosition=Velocity.obtainXY(600.f, 0.f);
		particleGen.emitPosition.damping=1.f;
		particleGen.spreadAngle=1.f;
		particleGen.spreadJitter=.55f;
		particleGen.position.set(emitX, emitY, position.getZ()+1.f);
		particleGen.targetGroup=(DrawableObject)parent;
		pg.addObject(particleGen);
		pg.addObject(new Drift("gravity", Velocity.obtainXY(0.f, 2400.f)));
		((DrawableObject)parent).embed(pg);
		parent.handleMessage(new Event(this, EventType.GAME, "wire_defuse"));
		
	}

	/**
	 * Ends the drag and tints the helper red over 0.25 s. When that colour is reached, one trigger
	 * moves the helper back to the start segment with scale 0.75 and its start rotation over 1 s.
	 * When the scale arrives, a second trigger sends "enable" back here, which reopens input. Both
	 * triggers are removed after firing.
	 */
	private void penalize(){
		this.acceptingInput=false;
		this.dragging=false;
		this.helper.color.tweenTo(1.f, 0.f, 0.f, 1.f, 0.25f, Easing.CONSTANT);
		float [] pos=this.startSegment.position.getWorldXY();
		float angle=(this.mirrored)?3.1415927f:0.f;
		Trigger resetTrigger=new Trigger("reset", 
			new Event(this.helper, EventType.GAME, "reached_target_color"), 
			new Event []{
				new Event(this.helper, EventType.GAME, "location.tweenTo", new Object [] { pos[0], pos[1], this.helper.position.getZ(), 1.f, Easing.CONSTANT }),
				new Event(this.helper, EventType.GAME, "scale.tweenTo", new Object [] { .75f, .75f, 1.f, Easing.CONSTANT }),
				new Event(this.helper, EventType.GAME, "rotation.tweenTo", new Object [] { angle, 1.f, Easing.CONSTANT  })
			},
			TriggerScope.LOCAL
		);
		resetTrigger.finishPolicy=FinishPolicy.KILL;
		this.helper.addTrigger(resetTrigger);
		
		Trigger enableTrigger=new Trigger("enablewire", 
			new Event(this.helper, EventType.GAME, "reached_target_scale" ), 
			new Event(this, EventType.GAME, "enable" ),
			TriggerScope.TARGET
		);
		enableTrigger.finishPolicy=FinishPolicy.KILL;
		this.helper.addTrigger(enableTrigger);
		this.wireEnabled=false;
		// Clears any glow left from the failed trace.
		for(int i=0; i<this.segments.size(); ++i){
			DrawableObject segment=(DrawableObject)this.segments.get(i);
			segment.color.parentColor=this.color;
			segment.sprite.setCurrentSprite("default");
		}
		SoundInstance.play(SoundInstance.create("plus2", Asset.load("snd/sfx/plus2")));
		// Outside endless mode, a "+2" sprite pops up at the helper with an elastic scale, flies
		// to the par box's move counter in 0.5 s, then sends the par box "moves_increase" and
		// kills itself.
		if(GameController.gameMode!=GameMode.ENDLESS){
			ParBoxScreen parBox=ParBoxScreen.getInstance();
			float [] pbPos=parBox.getNumMovesPosition();
			DrawableObject plus2=DrawableObject.obtain("plus2");
			plus2.sprite.setAsset(Asset.load("gfx/ui/plus2"));
			plus2.position.set(this.helper.position.getX(), this.helper.position.getY(), this.helper.position.getZ()+1.f);
			plus2.scale.set(0.f, 0.f);
			plus2.scale.tweenTo(1.f, 1.f, 1.5f, Easing.ELASTICOUT);
			plus2.addTrigger(new Trigger("move_to_parbox", 
				new Event(plus2, EventType.GAME, "reached_target_scale"),
				new Event(plus2, EventType.GAME, "location.tweenTo", new Object [] { pbPos[0], pbPos[1], plus2.position.getZ(), .5f, Easing.EASEOUT }),
				TriggerScope.LOCAL
			));
			plus2.addTrigger(new Trigger("parbox_increase", 
				new Event(plus2, EventType.GAME, "reached_target_location"),
				new Event(parBox, EventType.GAME, "moves_increase"),
				TriggerScope.TARGET
			));
			plus2.addTrigger(new Trigger("kill", 
				new Event(plus2, EventType.GAME, "reached_target_location"),
				new Event(plus2, EventType.GAME, "kill"),
				TriggerScope.LOCAL
			));
			plus2.registerByName=false;
			plus2.boundsFixed=true;
			Engine.activeLayer.add(plus2);
		}

	}

	/**
	 * A GUI press on any segment cuts at once, mouse events drive the drag trace, and GAME events
	 * turn input on or off; every event not consumed goes on to the base handler.
	 */
	@Override
	public final void handleMessage(Event event){
		int i=0;
		if(event.type==EventType.GUI && acceptingInput){
			int pressedIndex=-1;
			for(i=0; i<this.segments.size(); ++i){
				if(this.segments.get(i)==event.source){
					pressedIndex=i;
					break;
				}
			}
			if(pressedIndex!=-1 && event.message.equals("press") )
				this.cut();
		}
		else if(event.type==EventType.MOUSE && this.acceptingInput){
			// A press counts only within cutDistance of the start segment; it gives every segment
			// a circular hit box 2.5 times its sprite height, which the release test reads for the
			// end segments.
			if(event.message.equals("mouse_l_down")){
				float [] start=this.startSegment.position.getWorldXY();
				if(MathUtil.distance(((Link)event.data).start.getX(), (((Link)event.data).start.getY()), start[0], start[1])<this.cutDistance){
					this.dragging=true;
					this.lastX=-9999.f;
					this.lastY=-9999.f;
					this.helper.scale.set(1.f, 1.f);
					for(Object object: this.segments){
						DrawableObject obj=(DrawableObject)object;
						BoundingBoxNode bbn=new BoundingBoxNode("segment_bb");
						Shape shape=Shape.create(ShapeType.CIRCLE);
						shape.scale.set(obj.sprite.getWidth(), 2.5f*obj.sprite.getHeight());
						bbn.setShape(shape);
						obj.addChild(bbn);
					}
					event.consume();
				}
			}
			else if(event.message.equals("mouse_l_up") ){
				// Release succeeds if it lands within 50 px of the end segment, or if any stroke
				// line overlaps the end or near-end hit box.
				boolean cut=false;
				if(this.dragging){
					float [] end=this.endSegment.position.getWorldXY();
					if(MathUtil.distance(((Link)event.data).start.getX(), (((Link)event.data).start.getY()), end[0], end[1])<50.f)
						cut=true;
					if(!cut){
						Shape endShape=((BoundingBoxNode)this.endSegment.getChild("segment_bb")).getShape();
						Shape nearEndShape=((BoundingBoxNode)this.nearEndSegment.getChild("segment_bb")).getShape();
						for(Object object: this.cutLines){
							Line line=(Line)object;
							if(endShape.overlaps(line) || nearEndShape.overlaps(line)){
								cut=true;
								break;
							}
						}
					}

					if(cut){
						this.cut();
						// After a cut, deregistering keeps later events from reaching the wire.
						Event.deregister(this);
						event.consume();
						
					}
					this.dragging=false;
					for(Object object: this.cutLines){
						Line line=(Line)object;
						line.release();
					}
					this.cutLines.clear();
					if(!cut)
						this.penalize();
					else
						Engine.activeLayer.remove(this.helper);
					// cut() already removed the hit boxes when defused, so only the unmirrored
					// glow reset remains there; otherwise the boxes are stripped here.
					if(!this.defused)
						for(i=0; i<this.segments.size(); ++i){
							DrawableObject segment=(DrawableObject)this.segments.get(i);
							segment.color.parentColor=this.color;
							segment.sprite.setCurrentSprite("default");
							segment.removeChildByName("segment_bb");
						}
					else
						for(i=0; i<this.segments.size(); ++i){
							DrawableObject segment=(DrawableObject)this.segments.get(i);
							segment.color.parentColor=this.color;
							segment.sprite.setCurrentSprite("default");
						}
					
					event.stop();
				}
			}
			else if(event.message.equals("mouse_move")|| event.message.equals("mouse_drag") )
				if(this.dragging){
					// The previous mouse state serves as the stroke's origin for the first sample
					// after a press.
					Link last=InputManager.getLastMouseState();
				
					float x=((Link)event.data).start.getX();
					float y=((Link)event.data).start.getY();
					// Samples within 10 px of the last are ignored; the first always passes
					// because last is -9999.
					if(MathUtil.distance(x, y, this.lastX, this.lastY)>10.f){
						float lastx=this.lastX;
						float lasty=this.lastY;
						if(this.lastX==-9999.f){
							lastx=last.start.getX(); 
							lasty=last.start.getY();
						}

						this.lastX=x;
						this.lastY=y;
					 	
						Line newCutLine=Line.obtain(x, y, lastx, lasty);
						newCutLine.position.set(0.f, 0.f, 9999.f);
						this.cutLines.add(newCutLine);


						// The segment nearest the cursor decides both the glow extent and where
						// the helper is placed.
						float minDistance=9999999.f;
						DrawableObject closest=null;
						int index=-1;
						for(i=0; i<this.segments.size(); ++i){
							DrawableObject segment=(DrawableObject)this.segments.get(i);
							float [] pos=segment.position.getWorldXY();
							float distance=MathUtil.distance(pos[0], pos[1], x, y);
							if(distance<minDistance){
								closest=segment;
								minDistance=distance;
								index=i;
							}
						}
						float offset=0.f;
						int cutCount=0;
						// Segments from the start up to the one nearest the cursor glow
						if(!this.mirrored ){
							// Unmirrored with nearest index 12, segments 0–12 glow and cutCount is
							// 13.
							for(i=0; i<this.segments.size(); ++i){
								DrawableObject segment=(DrawableObject)this.segments.get(i);
								if(i<=index){
									segment.sprite.setCurrentSprite("glow");
									segment.color.parentColor=null;
									++cutCount;
								}
								else{
									segment.sprite.setCurrentSprite("default");
									segment.color.parentColor=this.color;
								} 
								
							}
						}
						else{
							// Mirrored, the glow runs from the nearest index up to segment 30.
							for(i=0; i<this.segments.size(); ++i){
								DrawableObject segment=(DrawableObject)this.segments.get(i);
								if(i>=index){
									segment.sprite.setCurrentSprite("glow");
									segment.color.parentColor=null;
									++cutCount;
								}
								else{
									segment.sprite.setCurrentSprite("default");
									segment.color.parentColor=this.color;
								} 
								
							}

						}
						// Straying farther than cutDistance from every segment fails the trace.
						// penalize() clears acceptingInput and dragging, so the synthetic release below
						// goes only to the base handler.
						if(minDistance>this.cutDistance){
							this.penalize();
							// The release path is skipped, so stroke lines and hit boxes are cleared here.
							for(Object object: this.cutLines){
								Line line=(Line)object;
								line.release();
							}
							this.cutLines.clear();
							for(i=0; i<this.segments.size(); ++i){
								DrawableObject segment=(DrawableObject)this.segments.get(i);
								segment.removeChildByName("segment_bb");
							}
							this.handleMessage(new Event(null, EventType.MOUSE, "mouse_l_up", event.data));
						}
							
						// The helper jumps (duration 0) onto the nearest segment, turned by π when
						// mirrored.
						offset=(!this.mirrored)?0.f:3.1415927f;
						float [] pos=closest.position.getWorldXY();
						this.helper.position.tweenTo(pos[0], pos[1], this.helper.position.getZ(), 0.f, Easing.CONSTANT);
						this.helper.rotation.tweenTo(closest.rotation.getAngle()+offset, 0.f, Easing.CONSTANT );
						// Once every segment glows (nearest index 30 unmirrored, 0 mirrored), a
						// synthetic release runs the success test without waiting for the button.
						if(cutCount>=this.segments.size()){
							this.handleMessage(new Event(null, EventType.MOUSE, "mouse_l_up", event.data));
						}
						
						event.stop();
					}
					
				}
		}

		else if(event.type==EventType.GAME ){
			// penalize() sends this event once the helper is back in place.
			if(event.message.equals("enable") ){
				this.enable();
				event.consume();
			}
			else if(event.message.equals("disable")|| event.message.equals("give_up_pressed") ){
				// Give-up drops the helper, so a later enable() builds a new one.
				if(this.helper!=null){
					this.helper.remove();
					this.helper=null;
				}
				this.acceptingInput=false;
				event.stop();
			}

		}
		if(!event.isConsumed())
			super.handleMessage(event);
	}

	@Override
	public final void step(float dt){
		// For the first 0.05 s, and always before the cut, stiffness is held at maximum so the
		// block below runs.
		if(this.elapsed<=0.05f ){
			this.stiffness=this.maxStiffness;
		}
		if(!this.simulating)
			this.stiffness=this.maxStiffness;		
		if(this.stiffness>0.f){
			float segLength=this.segmentLength;

			if(this.simulating ){ 
				float distanceAccum=0.f;
				
				// Verlet integration of the wire points
				for(int i=0; i<this.points.size(); ++i){
					Vec3 point=(Vec3)this.points.get(i);
					Vec3 velocity=(Vec3)this.velocities.get(i);
					Vec3 last=(Vec3)this.prevPoints.get(i); last=last.copy();

					Vec3 delta=new Vec3(0.f, 0.f, (byte)0);
					delta.add(point);
					delta.subtract(last);
				
					// The stored velocity is scaled by 0.01 and added; since each step then resets
					// it to (0, 100), every step after the first adds 1 px on y before damping.
					Vec3 fall=velocity.copy();
					fall.scale(0.010000001f);
					delta.add(fall);

					// Damping by 0.97 is applied before movement is measured, and the 1 - dt
					// factor after.
					delta.scale(0.97f);
					distanceAccum+=delta.getLength();
					delta.scale(1.f-dt);

					velocity.set(0.f, 100.f, 0.f);
					((Vec3)this.prevPoints.get(i)).set(point.getX(), point.getY(), point.getZ());

					point.add(delta);
					
				}
				// If all 31 points move 1 px, the mean is 1 and 1 × 10 ≤ 11, so stiffness drops.
				if((distanceAccum/(float)this.segments.size())*10.f<=this.slackLimit)
					this.stiffness-=0.025f;
				else{
					this.stiffness=this.maxStiffness;
				}
			// The first frame gets 30 relaxation passes to settle the curve, later frames 10.
			int maxIterations=(this.elapsed==0.f)?30:10;	
			// Pin both ends and pull neighbouring points back to the segment length
			for(int j=0; j<maxIterations; ++j){

					// Ends stay pinned to their anchors unless an anchor's x holds 999999.
					if(this.leftX!=999999.f)
						((Vec3)this.points.get(0)).set(this.leftX, this.leftY, 0.f);
					if(this.rightX!=999999.f)
						((Vec3)this.points.get(this.points.size()-1)).set(this.rightX, this.rightY, 0.f);
					for(int i=0; i<this.points.size()-1; ++i){
						// After the cut, the pair of points 15 and 16 is skipped, so the two
						// halves separate.
						if(!this.defused || i!=this.points.size()/2){
							Vec3 first=(Vec3)this.points.get(i);
							Vec3 firstVelocity=(Vec3)this.velocities.get(i);
							Vec3 second=(Vec3)this.points.get(i+1);
							Vec3 secondVelocity=(Vec3)this.velocities.get(i+1);
							Vec3 delta=Vec3.difference(second, first);
							float distance=delta.getLength();
							float difference=distance-segLength;
							// Only stretched pairs are corrected, and each point moves half the
							// excess; a gap of 36 with a rest of 30 moves each point by 3.
							if(difference>0.f ){
								delta.normalize();
								delta.scale(difference*0.5f);
							
								first.add(delta);
								second.subtract(delta);
							}
							// On the first frame prevPoints follow the corrections, so settling
							// does not register as velocity.
							if(this.elapsed==0.f){
								((Vec3)this.prevPoints.get(i)).set(first.getX(), first.getY(), first.getZ());
								((Vec3)this.prevPoints.get(i+1)).set(second.getX(), second.getY(), second.getZ());
							}
							
							
						}
					}
				}
			}
			// Runs whenever stiffness is above zero, even before the cut, placing each segment on
			// its point.
			for(int i=0; i<this.segments.size(); ++i){
				Vec3 point=(Vec3)this.points.get(i);
				Vec3 prevPoint=null;
				Vec3 nextPoint=null;
				DrawableObject segment=(DrawableObject)this.segments.get(i);
				segment.position.set(point.getX(), point.getY() );
				// After the cut, segment 16 loses its previous point and 15 its next, so the two
				// ends at the break are drawn from one neighbour.
				if(i>0 && (!this.defused || i!=(this.segments.size()/2)+1) )
					prevPoint=(Vec3)this.points.get(i-1);
				if(i<this.segments.size()-1 && (!this.defused || i!=this.segments.size()/2) )
					nextPoint=(Vec3)this.points.get(i+1);
			
				float hue=0.f;
				float scaleX=1.f;
				if(prevPoint!=null && nextPoint!=null ){
					// A middle segment spans two gaps at 0.6 and an end segment one gap at 1.2, so
					// both come to about 1.2 of a gap; hue holds the direction angle.
					scaleX=0.6f*MathUtil.distance(prevPoint.getX(), prevPoint.getY(), nextPoint.getX(), nextPoint.getY());
					hue=MathUtil.angle(prevPoint.getX(), prevPoint.getY(), nextPoint.getX(), nextPoint.getY());
				}
				else if(prevPoint!=null){
					scaleX=1.2f*MathUtil.distance(prevPoint.getX(), prevPoint.getY(), point.getX(), point.getY());
					hue=MathUtil.angle(prevPoint.getX(), prevPoint.getY(), point.getX(), point.getY());
				}
				else if(nextPoint!=null){
					scaleX=1.2f*MathUtil.distance(nextPoint.getX(), nextPoint.getY(), point.getX(), point.getY());
					hue=MathUtil.angle(point.getX(), point.getY(), nextPoint.getX(), nextPoint.getY());
				}
				segment.scale.set(scaleX, segment.scale.getY());
				segment.rotation.setAngle(hue);
				
			}
		}
		super.step(dt);
		
	}


		
		/**
		 * The first call, or the first after give-up, builds the helper at the start segment at z
		 * 210 and scale 0.75, turned by π when mirrored, and fades the wire's colour from the
		 * BoltColor stored under "color". Every call makes the helper opaque white and lets it
		 * step.
		 */
		public final void enable(){
			this.acceptingInput=true;
			this.active=true;
			if(this.helper==null){
				this.color.tweenFrom((BoltColor)this.getData("color"), Easing.CONSTANT);
				float [] start=this.startSegment.position.getWorldXY();
				this.helper=DrawableObject.obtain("helper");
				this.helper.sprite.setAsset(Asset.load("gfx/stars/helper"));
				this.helper.position.set(start[0], start[1], 210.f);
				this.helper.scale.set(.75f, .75f);
				if(this.mirrored)
					this.helper.rotation.setAngle(3.1415927f);
				Engine.activeLayer.add(this.helper);
			}
			this.helper.color.setWithTween(1.f, 1.f, 1.f, 1.f);
			this.helper.active=true;
			this.helper.steppable=true;
	
		}

		/**
		 * Dereferences helper without a check, so call it only after enable() has created one and
		 * before give-up clears it.
		 */
		public final void disable(){
			this.acceptingInput=false;
			this.active=false;
			this.helper.active=false;
			this.helper.steppable=false;
		}
}
