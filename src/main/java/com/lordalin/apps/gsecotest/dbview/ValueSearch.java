/*
 * Callback receiving the minimum and maximum values when a value search is done.
 */
package com.lordalin.apps.gsecotest.dbview;

public interface ValueSearch 
{
    public void valueSearchDone(double minValue, double maxValue);
}
