package vn.tormerel.map.core;

/**
 * Kept for Map4D's deprecated setSwitchMode and getSwitchMode.
 */
public enum MFSwitchMode
{
    Default
}
