/*
 * Holds a display name, an equality key and a list of settings items, where ordering compares the
 * settings lists element by element. Equality and hashing depend on the key alone, independent of
 * the settings. ItemList is itself an Item, so lists can nest and compare against other item
 * kinds.
 */
package com.jalbebex.framework.service.version;

import java.util.ArrayList;
import java.util.Iterator;

class Component implements Comparable {
    private String name;
    private String key;
    private Component.ItemList settings;

    @Override
    public int compareTo(Object obj) {
        return compareSettings((Component) obj);
    }

    public int compareSettings(final Component other) {
        return settings.compareItem(other.settings);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Component)? key.equals(((Component) obj).key) : false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    private interface Item {
        int kind();
        int compareItem(Item other);
    }

    private static class ItemList extends ArrayList<Component.Item> implements Component.Item {

        @Override
        public int kind() {
            return 2;
        }

        @Override
        public int compareItem(Item other) {
            // A null other stands for a missing item: an empty list compares equal to it,
            // otherwise the first element's comparison against null decides.
            if(other == null) {
                if(size() == 0)
                    return 0;

                return get(0).compareItem(null);
            }

            // kind 2 marks a list and is compared pairwise below; against a kind 1 item this list
            // ranks higher, against kind 0 lower, and any other kind throws.
            switch(other.kind()) {
            case 2:
                break;
            case 1:
                return 1;
            case 0:
                return -1;
            default:
                throw new RuntimeException("invalid item: " + other.getClass());
            }

            final Iterator<Component.Item> i1 = iterator(), i2 = ((Component.ItemList)other).iterator();
            // Walks both lists until both run out, supplying null where the shorter one ends; for
            // (a) vs (a,b), the second step compares b against null.
            while(i1.hasNext() || i2.hasNext()) {
                final Component.Item item1 = i1.hasNext()? i1.next() : null;
                final Component.Item item2 = i2.hasNext()? i2.next() : null;
                // When only item1 is missing, item2 does the comparison and its sign is flipped so
                // the result stays from this list's point of view.
                final int r = (item1 == null)?
                        ((item2 == null)? 0 : -1 * item2.compareItem(item1)) :
                        item1.compareItem(item2);

                if(r != 0)
                    return r;
            }

            return 0;
        }

        @Override
        public String toString() {
            // Renders elements comma-separated in parentheses, e.g. "(x,y)"; an empty list gives
            // "()".
            final StringBuilder s = new StringBuilder("(");

            for(final Iterator<Component.Item> i = iterator(); i.hasNext();) {
                s.append(i.next());
                if(i.hasNext())
                    s.append(',');
            }

            return s.append(')').toString();
        }
    }
}
