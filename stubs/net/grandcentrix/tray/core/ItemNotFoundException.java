/*
 * Stand-in for the Tray library's exception for an item that was never stored; see
 * net.grandcentrix.tray.TrayPreferences.
 */
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String message) {
        super(message);
    }
}
