/*
 * Builds the screen in onCreate from three widgets. One button disables itself when clicked, a
 * second counts clicks in a field, and a list moves its selection to the clicked row. Only the
 * first button is passed to setContentView.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/** The sample's only screen: it declares onCreate but no onStart, which the lifecycle sensor adds. */
public class MainActivity extends Activity {
    private int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setOnClickListener(new ClickListener());
        Button counter = new Button(this);
        // The lambda reads and writes the activity's clicks field itself, so each click adds one
        // to the count the activity holds.
        counter.setOnClickListener(view -> clicks++);
        ListView list = new ListView(this);
        list.setOnItemClickListener(new ItemClickListener());
        setContentView(button);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    static class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            view.setEnabled(false);
        }
    }
}
