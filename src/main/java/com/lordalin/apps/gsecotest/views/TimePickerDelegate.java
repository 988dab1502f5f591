/*
 * Callback that receives the picker's day, hour and minute values whenever one of them changes.
 */
package com.lordalin.apps.gsecotest.views;

public interface TimePickerDelegate {

    public void timeChanged(int day, int hour, int minute);

}
