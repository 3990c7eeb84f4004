/*
 * Callbacks for when editing of a text field starts and ends.
 */
package com.sydabex.common.components;

public interface IEditTextListener {
    public void onEditTextEnter();
    public void onEditTextLeave();
}
