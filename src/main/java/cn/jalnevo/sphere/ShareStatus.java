/*
 * Share progress states that decide which header and bottom bar ScreenHelper shows.
 */
package cn.jalnevo.sphere;

public enum ShareStatus {
    ShowSphere, Sharing, Success, Failure, Cancel;
}
