/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Fog: named as a field type only.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {
}
