/*
 * Display layouts: full screen or two panes, each with a VR variant.
 */
package cn.jalnevo.sphere;

public enum SplitPattern {
    FullScreen, TwoPane, VRFullScreen, VRTwoPane
}
