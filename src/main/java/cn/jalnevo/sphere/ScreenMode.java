/*
 * Sphere sources; ScreenHelper lays out the header and bottom bar per mode.
 */
package cn.jalnevo.sphere;

public enum ScreenMode {
    AppSphere, GallerySphere, CameraSphere, MovieSphere, ExternalSphere;
}
