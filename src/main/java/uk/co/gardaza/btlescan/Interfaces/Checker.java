/*
 * A single test: check reports whether the given object passes.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface Checker {
    boolean check(Object toCheck);
}
