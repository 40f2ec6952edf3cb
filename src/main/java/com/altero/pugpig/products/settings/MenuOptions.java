/*
 * Holds an ordered list of menu items together with a lookup from id to item. Every add writes to
 * both, so lookups by position and by id see the same items.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuOptions {
    public static class Item {
        public final String id;
        public final String content;

        public Item(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // Returns the display text, which is what an ArrayAdapter shows for each row.
            return content;
        }
    }

    private final List<Item> list = new ArrayList<>();
    private final Map<String, Item> map = new HashMap<>();

    private void add(Item item) {
        list.add(item);
        // With a duplicate id, both items stay in the list but the map keeps only the later one.
        map.put(item.id, item);
    }

    public void add(String id, String content) {
        add(new Item(id, content));
    }

    public Item get(String key) {
        return map.get(key);
    }

    public Item get(int position) {
        // A position at or past the end returns null rather than throwing; for example, position 3
        // on a three-item list gives null.
        return list.size() > position ? list.get(position) : null;
    }

    public List<Item> list() {
        return list;
    }
}
