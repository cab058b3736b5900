/*
 * Keeps one shared list of ImageData items behind a lazily created instance. The list sits in a
 * static field, so it outlives resetInstance and is seen by every instance.
 */
package com.wellelor;

import java.util.List;

/*
Singleton registry of items.
The item list is static and its accessors are synchronized.
*/
public class ItemRegistry {

    private static List<ImageData> items;

    private static ItemRegistry instance = null;

    private ItemRegistry() { }

    public static ItemRegistry getInstance() {
        if (instance == null) {
            instance = new ItemRegistry();
        }
        return instance;
    }

    /**
     * Appends to the list that setItems last supplied. The field starts null, so setItems must run
     * first.
     */
    synchronized void addItem(ImageData item){
        items.add(item);
    }

    synchronized List<ImageData> getItems(){
        return items;
    }

    synchronized void setItems(List<ImageData> items){
        ItemRegistry.items = items;
    }


    public static void resetInstance() {
        instance = new ItemRegistry();
    }
}
