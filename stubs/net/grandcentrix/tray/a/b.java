/*
 * Stand-in for the Tray library's exception (net.grandcentrix.tray.a) for an item that was never
 * stored; see net.grandcentrix.tray.b.
 */
package net.grandcentrix.tray.a;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
