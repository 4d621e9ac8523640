/*
 * OWALogger's switch: ON lets its debug and info lines through.
 */
package de.peltezo.owa.lib;

public enum DebugMode {
    ON,
    OFF
}
