/*
 * Line pattern for polylines: unbroken or dotted.
 */
package vn.tormerel.map.core;

public enum MFPolylineStyle
{
    Solid,
    Dotted
}
