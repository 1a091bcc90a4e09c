/*
 * Moves the list's selection to the row that was clicked, passing the clicked position straight
 * through.
 */
package com.example.sample;

import android.view.View;
import android.widget.AdapterView;

public class ItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.setSelection(position);
    }
}
