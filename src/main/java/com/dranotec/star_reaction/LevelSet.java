package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TagDataWriter;

import java.util.ArrayList;
import java.util.Collections;

// Represents a set of levels.
public final class LevelSet extends BoltObject {
    private ArrayList levels = new ArrayList();
    
    public Difficulty category;
    
    public boolean locked = false;
    
    // Constructor
    public LevelSet(String name) {
        super(name);
    }
    
    // Serializes this BoltObject into a TagDataWriter.
    @Override
    public final void serialize(TagDataWriter writer) {
        // The order written is category, then each level, then the base data. load accepts these
        // keys in any order. category must be set, or toString fails here.
        writer.openTag("LevelSet");
        
        writer.writeValue("category", category.toString());
        
        // Levels are written in list order, which is their sorted order.
        for (Level l : (ArrayList<Level>) levels) {
            writer.writeKey("level");
            l.serialize(writer);
        }
        
        writer.writeKey("base");
        super.serialize(writer);
        
        writer.closeTag();
    }

    // Attempts to deserialize a LevelSet from TagData.
    public static LevelSet load(String data) {
        // Start a TagDataReader.
        TagDataReader reader = new TagDataReader(data);
        
        // Produce an error if we encounter the wrong base tag.
        if (! reader.getRootTag().equals("<LevelSet>")) {
            GameError error = GameError.fromKey("data_cast_fail");
            error.addDetail(reader.getRootTag() + " =/= <LevelSet>");
            Event.post(EventType.ERROR, "data_cast_fail", error);
        }
        
        // The name given here is a placeholder; the "base" entry restores the stored BoltObject
        // data into this object.
        LevelSet levelSet = new LevelSet("levelset");
        
        while (reader.hasNext()) {
            // Fetch the next value's key.
            String key = reader.next();
            
            if (key.equals("category")) {
                // Get the category.
                levelSet.category = Difficulty.valueOf(reader.next());
                
            } else if (key.equals("level")) {
                // Get the associative level, use it to load a new Level object.
                Level l = Level.parseLevel(reader.next());
                
                // addLevel sets priority from the count of levels loaded so far, so file order
                // decides each level's priority.
                levelSet.addLevel(l);
                
            } else if (key.equals("base")) {
                // Get the base object data.
                BoltObject.deserialize(reader.next(), levelSet);
            }
        }
    
        return levelSet;
    }
    
    public final int indexOfLevel(Level level) {
        return levels.indexOf(level);
    }
    
    // Inserts a level at a specified index.
    public final void insertLevel(int index, Level level) {
        // Insert the level.
        levels.add(index, level);
        for (int i = 0; i < levels.size(); i++) ((Level) levels.get(i)).setPriority(i);
        
        // Sort the list again.
        sortAndLock();
    }
    
    // Returns the level at a specified index.
    public final Level getLevel(int index) {
        // Returns null instead of throwing for an out-of-range index.
        if (index < 0 || index >= levels.size()) return null;
        return (Level) levels.get(index);
    }
    
    // Removes a level.
    public final void removeLevel(Level level) {
        levels.remove(level);
    }
    
    // Returns the number of levels in this level set.
    public final int getLevelCount() {
        return levels.size();
    }
    
    // Adds a level to the level set.
    public final void addLevel(Level level) {
        // Insert the level.
        level.setPriority(levels.size());
        levels.add(level);
        
        // Sort the list again.
        sortAndLock();
    }
    
    /**
     * Any status whose ordinal is at or below INCOMPLETE's counts as unfinished, so this depends
     * on LevelStatus declaration order. An empty set counts as complete.
     */
    public final boolean isComplete() {
        for (Level l : (ArrayList<Level>) levels) {
            if (l.status.ordinal() <= LevelStatus.INCOMPLETE.ordinal()) return false;
        }
        return true;
    }
    
    // Returns the status this level set should have.
    public final LevelStatus getStatus() {
        if (locked) return LevelStatus.LOCKED;
        else if (levels.size() > 0) {
            // The status starts out good, and gets downgraded by each level.
            // This is a hax0rz compare...
            LevelStatus acc = LevelStatus.GOLD;

            for (Level l : (ArrayList<Level>) levels) {
                if (l.status.ordinal() < acc.ordinal() &&
                        l.status != LevelStatus.LOCKED) acc = l.status;
            }
        
            return acc;
        }
        else return LevelStatus.INCOMPLETE;
    }
    
    // Sorts and locks itself.
    public final void sortAndLock() {
        // Sort the list.
        Collections.sort(levels);

        // Lock levels.
        for (int i = 0; i < levels.size(); i++) {
            if (locked) {
                // If the level set is locked, then lock everything.
                ((Level) levels.get(i)).status = LevelStatus.LOCKED;
                
            } else {
                // Unlock the first level if it was locked.
                if (i == 0) {
                    if (((Level) levels.get(i)).status == LevelStatus.LOCKED) {
                        ((Level) levels.get(i)).status = LevelStatus.INCOMPLETE;
                    }
                }

                if (i > 0) {
                    // If a level is locked or incomplete, then make sure it's
                    // unlocked if the previous level was complete.
                    // Otherwise, lock it.
                    if ((((Level) levels.get(i)).status == LevelStatus.LOCKED
                            || ((Level) levels.get(i)).status == LevelStatus.INCOMPLETE)) {
                        if ((((Level) levels.get(i - 1)).status == LevelStatus.INCOMPLETE
                                || ((Level) levels.get(i - 1)).status == LevelStatus.LOCKED)) {
                            ((Level) levels.get(i)).status = LevelStatus.LOCKED;
                        } else {
                            ((Level) levels.get(i)).status = LevelStatus.INCOMPLETE;
                        }
                    }


                }
            }
        }
    }
}
