/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke();
}
