package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * An iterator class for breaking a single string into 
 * tag definitions
 */
public final class TagSplitter {
    private Queue pending;
    private int index;
    private int offset;

    private List offsets;

    /**
     * Create a new TagSplitter for the given string
     */
    public TagSplitter(String str) {
        pending = new LinkedList();
        index = 0;
        offset = 0;

        offsets = new ArrayList();

        int state = 0;

        // Every opening tag, nested ones included, yields its own entry. The bound stops one short
        // because charAt(i+1) is read.
        for(int i=0; i<str.length()-1; i++) {
            if(str.charAt(i) == '<' &&
               str.charAt(i+1) != '/') {
                // open tag

                state++;

                // Depth counting: the tag at i counts as 1. The slice ends after the '>' of the
                // close that brings depth back to 0.
                int ci = -1;

                for(int j=i+1; j<str.length(); j++) {
                    if(str.charAt(j) == '<' && str.charAt(j+1) != '/')
                        state++;

                    if(str.charAt(j) == '<' && str.charAt(j+1) == '/')
                        state--;

                    if(state == 0) {
                        while(str.charAt(j) != '>') j++;

                        ci = j + 1;
                        break;
                    }
                }

                if(ci == -1){
                    Event.post(EventType.ERROR, "data_read_fail", GameError.fromKey("data_read_fail"));
                    state = 0;
                    continue;
                }

                offsets.add(i);
                pending.add(str.substring(i,ci));
            }
        }

        // End-of-string sentinel, so after the last next() the offset equals the string length.
        offsets.add(str.length());
    }

    /**
     * Retrieve the next tag definition string
     *
     * @return The next tag definition string, or an empty string
     * if no more tags are left
     */
    public final String next() {
        // For "<a></a><b></b>", the offsets are 0, 7 and 14. After the first next(), getOffset
        // returns 7; after the second, 14.
        if(pending.size() == 0 ? false : true){
            String ret;
    
            ret = (String)pending.remove();
    
            index++;
            offset = (Integer)offsets.get(index);
    
            return ret;
        }
        return "";
    }

    /**
     * Get the offset of the next tag in the original source
     * string
     *
     * @return The next tag's position in the original string
     */
    public final int getOffset() {
        // Returns 0 until next() is first called.
        return offset;
    }
}
