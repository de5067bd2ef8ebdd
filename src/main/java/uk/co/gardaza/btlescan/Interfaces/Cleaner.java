package uk.co.gardaza.btlescan.Interfaces;

/**
 * Removes the item at the given index.
 */
public interface Cleaner {
    boolean cleanup(int index);
}
