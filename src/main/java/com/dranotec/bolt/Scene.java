package com.dranotec.bolt;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Scene is a self-contained game state element.<br>
 * The base Scene class simply creates a DrawableObject list and redirects update and render calls to it; all other code
 * is written for each game by implementing onStart() and handleMessage().
 */
public abstract class Scene extends BoltObject
{
	public static boolean checksEnabled = true;
	public LayerStack layers;
	protected List assetNames;
	private TextureHolder transition;
    protected int selectedIndex;
    public BoltColor clearColor;
    protected boolean clearScreen;
    protected boolean started, loaded;
    public boolean transitioning, updateEnabled, startRequested, paused;
    protected boolean profiling;
	
	/**
	 * Creates a new Scene with the input name.<br>
	 * Register other classes as listeners here for keyboard/mouse events. Also initialize everything necessary as it won't
	 * be called until init() is run.<br>
	 * @param name uniquely names the Scene for the Scene stack
	 */
	public Scene(String name)
	{
		super(name);
		type = "Scene";
        layers = new LayerStack();
        layers.camera = this;
        assetNames = new ArrayList();
        transition = null;
        selectedIndex=0;
        clearColor = new BoltColor(30, 30, 100, 1.0f);
        clearScreen = true;
        started = false;
        loaded = false;
        transitioning = false;
        updateEnabled = true;
        startRequested = false;
        paused = false;
        profiling = true;
        
        // Listens from construction, before init(); dispose() deregisters.
        Event.addListener(this, EventType.GAME);
        Event.addListener(this, EventType.KEYBOARD);
        Event.addListener(this, EventType.MOUSE);
        Event.addListener(this, EventType.CONTROLLER);
        Event.addListener(this, EventType.MOTION);
        Event.addListener(this, EventType.GUI);
        Event.addListener(this, EventType.NETWORK);
        Event.addListener(this, EventType.ERROR);
	}
	
	@Override
	public void handleMessage(Event e)
	{
	}
	
	/** Loads and activates all Assets needed, then adds all starting objects. */
	@Override
	public void init()
	{
	    //in case of double init, we need to skip unless this Scene is uninitialized
	    if(initialized) return;
	    
	    super.init();
	    
	    Engine.refreshBatch();
	    
	    // Marked loaded before the assets are actually loaded.
	    loaded = true;
	    Iterator it = assetNames.iterator();
	    while(it.hasNext()) Asset.load((String)it.next());

		//if the Scene was initialized and then requested to start during that period, fulfill the request
		if(startRequested) start();
		else layers.refresh();
	}
	@Override
	/**
	 * Updates this Scene and passes the step to all DrawableObjects in the layer stack.
	 */
	public void step(float t)
	{
		super.step(t);
		long s = System.nanoTime();
	    //update the Scene layers normally if we aren't in transition
	    if(!transitioning) layers.updateAll(t);
	    //with a transition in progress, step only the transition and the cursor
	    else
	    {
	    	// Only this layer, the cursor and the layer below step while transitioning.
	    	DrawableObject dobj = layers.getLayer(999999f);
	    	if(dobj!=null) dobj.step(t);
	    	else
	    	{
	    		System.err.println("TRANSITION LAYER WAS NULL!");
	    		layers.printAll();
	    	}
	    	if(layers==null) return;
	    	// The cursor is not stepped on Android.
	    	if(Engine.platformType!=Platform.ANDROID)
	    	{
	    		DrawableObject cursor = layers.get("mouse_cursor");
	    		if(cursor!=null) cursor.step(t);
	    	}
	    	// This is the same depth value the screenshot label is given.
	    	DrawableObject fps = layers.getLayer(10000000000f);
	    	if(fps!=null) fps.step(t);
	    }
	    // Timing excludes super.step().
	    long e = System.nanoTime() - s;
	    if(layers!=null)
	    {
	    	// An object named "fps_counter" must be an FpsOverlay, or this cast throws.
	    	FpsOverlay f = (FpsOverlay)layers.get("fps_counter");
	    	if(f!=null) f.addStepTime(e);
	    }
	}
	
	@Override
	public final void dispose()
	{
	    // Repeat calls do nothing.
	    if(disposed) return;
		
		this.layers.clear();
		// After this, layers is null, so render() must not be called again.
		layers = null;
		Event.deregister(this);
		loaded = false;
		Iterator it = assetNames.iterator();
        while(it.hasNext()) Asset.unload((String)it.next());
		super.dispose();
		System.gc();
	}
	
	@Override
	public final boolean canStep()
	{
		// All four must hold: current scene, initialized, started, not transitioning.
		return (Engine.getCurrentScene()==this && initialized && started && !transitioning);
	}
	
	/** Calls the internal onStart() and begins update and render passes. A Scene won't run without this being called. */
	public final void start()
    {
        if(!started)
        {
            // Set before onStart(), so a start() call from inside onStart() does nothing.
            started = true;
            
            Engine.refreshBatch();
            
            onStart();
            
            // Runs after onStart(), so objects queued there are added in the same call.
            layers.refresh();
        }
    }
	
	/**
	 * Run after the Scene has been initialized and run for the first time.<br>
	 * It should contain all code necessary to start the Scene. */
	protected abstract void onStart();
	
	/**
	 * Returns whether or not a Scene has been set to run.
	 * @return whether or not this Scene is running
	 */
	public final boolean isStarted()
	{
		return started;
	}
	
	/**
	 * Returns the Transition currently active or null (if none)
	 * @return Transition which is active
	 */
	public final TextureHolder getTransition()
	{
		return transition;
	}
	
	/** Render this Scene, passing the render functions off to all unlocked DrawableObjects */
	public final void render()
	{
		long rs = (profiling ? System.nanoTime() : 0);
		List l = layers.getUnlockedObjects();
		
        //clear the camera's viewport
        if(clearScreen)
        {
        	Gdx.gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
        	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }

        Renderer world = Engine.mainWorld;
        // Begins on mainWorld at depth 0; each change between consecutive objects looks up a new
        // renderer.
        int worldIndex = 0;
    	//draw all the objects, switching renderer when the depth order changes
        Iterator i = l.iterator();
    	while(i.hasNext())
    	{
        	DrawableObject obj = (DrawableObject)i.next();
        	if(obj.depthOrder != worldIndex)
        	{
        		world = Engine.getWorld(obj.depthOrder);
        		worldIndex = obj.depthOrder;
        	}
        	obj.render(world);
    	}
    	
    	// Ends once, after every object has been drawn.
    	Engine.endRender();
    	
    	if(profiling)
    	{
    		long e = System.nanoTime() - rs;
    		FpsOverlay f = (FpsOverlay)layers.get("fps_counter");
    		if(f!=null) f.addDrawTime(e);
    	}
	}
}
