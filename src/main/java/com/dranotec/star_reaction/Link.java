package com.dranotec.star_reaction;

import java.util.ArrayList;

public final class Link {
    public ObjectType kind;
    
    // This is the chosen object.
    public BoardObject chosen;
    
    // The original pair of objects.
    public BoardObject first;
    public BoardObject second;
    
    // Given values, determine chosen type.
    public Link(BoardObject a, BoardObject b, ArrayList linked) {
        // The default is a. If a and b share objectType, both counts are equal and a stays chosen.
        kind = a.objectType;
        chosen = a;
        
        // Determine which "color" of objects got linked more.
        int obj1 = 0, obj2 = 0;
        for (BoardObject l : (ArrayList<BoardObject>) linked) {
            if (l.objectType == a.objectType) obj1++;
            if (l.objectType == b.objectType) obj2++;
        }
        
        // Use that to determine which object we link from.
        if (obj2 > obj1) {
            kind = b.objectType;
            chosen = b;
        }

        first = a;
        second = b;
    }
}
