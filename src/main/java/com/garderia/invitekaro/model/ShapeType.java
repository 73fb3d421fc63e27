/*
 * Enumerates two shape kinds: a rectangle and an oval.
 */
package com.garderia.invitekaro.model;

public enum ShapeType {
    RECTANGLE,
    OVAL
}
