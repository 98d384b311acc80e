package fentario.android.script;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.common.ParseException;

/**
 * A list of items which can also be searched by key.
 */
public class MoArray {

    /**
     * parse flags.
     */
    public static final int IGNORE_1ST_CHAR = 1;
    /**
     * parse adds NO_KEY by itself when the first character is '['.
     */
    public static final int NO_KEY = 2;
    public static final String NULL_ARRAY_STR = "null";

    /**
     * developers access the map to use the searching by key function. for the
     * keys are shared with the list, we do not lock the map, only lock the list.
     */
    private ArrayList<MoArrayItem> items = new ArrayList<MoArrayItem>();
    private HashMap<String, MoArrayItem> map = new HashMap<String, MoArrayItem>();

    public MoArray(){
    }
    /**
     * Get the array item from a key.
     * 
     * @param key
     * @return null if not existing
     */
    public final MoArrayItem getItem(String key){
        // Items with a null key are never in the map, so they cannot be found by key.
        return key == null ? null : map.get(key);
    }

    /**
     * get item with index
     * @param idx
     * @return null if not exist.
     */
    public final MoArrayItem getItem(int idx){
        MoArrayItem rs = null;
        synchronized (items) {
            if (idx >= 0 && idx < items.size())
                rs = items.get(idx);
        }
        return rs;
    }
    /**
     * Get the number of items.
     * 
     * @return
     */
    public final int getSize(){
        // Read without the items lock.
        return items.size();
    }

    /**
     * insert an item at the index, not take care of key.
     * 
     * @param i
     */
    public final void addItem(int index, MoArrayItem i){
        synchronized (items) {
            // The map is not updated, so a keyed item inserted here is not found by key.
            items.add(index, i);
        }
    }

    /**
     * just add a item, not take care of key.
     * 
     * @param i
     */
    private final void addItem(MoArrayItem i){
        synchronized (items) {
            items.add(i);
        }
    }

    /**
     * Add a new item to this.
     * 
     * @param i
     */
    private final void addItemX(MoArrayItem i){
        // With a duplicate key the map points to the newest item while the list keeps both.
        if (i.getKey() != null)
            map.put(i.getKey(), i);
        addItem(i);
    }

    public final boolean hasKey(String key){
        return map.containsKey(key);
    }

    /**
     * remove a item
     * 
     * @param idx
     */
    public final void rmByIndex(int idx){
        synchronized (items) {
            if (idx >= items.size() || idx < 0)
                return;
            // Unkeyed items have a null key, which a HashMap removes as a no-op.
            map.remove(items.get(idx).getKey());
            items.remove(idx);
        }
    }

    /**
     * remove a item
     * 
     * @param key
     */
    public final void rmByKey(String key){
        MoArrayItem i = map.remove(key);
        if (i != null) {
            synchronized (items) {
                // The list match is by equals, which removes the first equal item.
                items.remove(i);
            }
        }
    }

    /**
     * Set the key value. if key exists, reset it, otherwise, create new item
     * with the key. key maybe null.
     * 
     * @param k
     */
    public final void setKeyValue(String k, int v){
        // getItem(null) is null, so each call with a null key appends a new item. Three calls give
        // three items.
        MoArrayItem i = getItem(k);
        if (i == null) {
            i = new MoArrayItem();
            i.setKey(k);
            addItemX(i);
        }
        i.setInt(v);
    }

    public final void setKeyValue(String k, String v){
        MoArrayItem i = getItem(k);
        if (i == null) {
            i = new MoArrayItem();
            i.setKey(k);
            addItemX(i);
        }
        i.setString(v);
    }

    public final void setKeyValue(String k, MoArray v){
        MoArrayItem i = getItem(k);
        if (i == null) {
            i = new MoArrayItem();
            i.setKey(k);
            addItemX(i);
        }
        i.setArray(v);
    }

    /**
     * remove all items but still have it; the key map is emptied too.
     */
    public final void reset(){
        // The map is emptied with the list, so hasKey is false and toStr writes '[' after a
        // reset.
        synchronized (items) {
            for (MoArrayItem i : items) {
                i.clear();
            }
            items.clear();
            map.clear();
        }
    }
    
    /**
     * After this, items is null and the instance must not be used again; the map is left as is.
     */
    public final void clear(){
        if (items != null){
            synchronized (items) {
                for (MoArrayItem i : items) {
                    i.clear();
                }
                items.clear();
                items = null;
            }            
        }
    }

    /**
     * parse the data to the items.
     * 
     * @param src
     */
    public final void parse(String src) throws ParseException {
        // An empty string or "null" in any case yields an empty array instead of a parse.
        if (src != null && (src.length() == 0 || src.equalsIgnoreCase("null"))) {
            reset();
        } else {
            StringReader br = new StringReader(src);
            try {
                parse(br, IGNORE_1ST_CHAR);
            } catch (IOException e) {
                throw new ParseException();
            }
            br.close();
        }
    }

    /**
     * @param flag
     *            IGNORE_1ST_CHAR, NO_KEY
     * @throws ParseException
     */
    public final void parse(StringReader br, int flag) throws ParseException,
            IOException {
        // Earlier items are dropped before parsing.
        reset();
        if (IGNORE_1ST_CHAR == (flag & IGNORE_1ST_CHAR)) {
            int tag = -1;
            // The first character is consumed here; '[' marks an unkeyed list and an immediate '}'
            // or ']' means empty.
            tag = br.read();
            if (-1 == tag)
                return;
            boolean noKey = tag == '[' ? true : false;
            if (noKey)
                flag |= NO_KEY;
            // if the top data, and is empty, just return it. 
            if (tag == '}' || tag == ']')
                return;
        }
        // one time scan.
        int[] con = new int[] { 1, 0};
        // con[1] = 1 tells MoArrayItem.parse that there are no keys; the loop stops on a null item
        // or when con[0] becomes 0.
        if (NO_KEY == (flag & NO_KEY)) {
            con[1] = 1;
        }
        while (true) {
            MoArrayItem i = MoArrayItem.parse(br, con);
            if (i == null)
                break;
            addItemX(i);
            if (con[0] == 0)
                break;
        }
    }

    /**
     * translate the data into string.
     * 
     * @return
     * @throws ArrayDTMismatch
     */
    public final String toStr() throws ArrayDTMismatch {
        StringBuffer buf = new StringBuffer();
        // Any keyed item makes the whole array a '{...}' object; with no keys it is a '[...]' list
        // and items are written without keys.
        boolean hasKey = map.size() == 0 ? false : true;
        buf.append(hasKey ? '{' : '[');
        synchronized (items) {
            if (items != null) {
                int cnt = items.size();
                for (int idx = 0; idx < cnt; idx++) {
                    MoArrayItem item = items.get(idx);
                    if (idx > 0)
                        buf.append(',');
                    // 2 writes the item without its key
                    buf.append(item.toStr(hasKey ? 0 : 2));
                }
            }
            buf.append(hasKey ? '}' : ']');
        }
        return buf.toString();
    }
}
