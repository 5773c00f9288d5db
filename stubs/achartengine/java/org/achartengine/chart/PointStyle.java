/*
 * Stand-in for the achartengine chart library, which no registry serves: only the classes and
 * members ProgramControlFragment calls.
 */
package org.achartengine.chart;

public enum PointStyle {
    POINT, SQUARE
}
