/*
 * Contract for telling a listener that the item at a position became selected or unselected.
 */
package com.garderia.invitekaro.view;

interface ItemStateListener {

    void onItemStateChanged(int position, boolean isSelected);
}
