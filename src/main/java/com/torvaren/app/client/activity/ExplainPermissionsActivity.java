/*
 * Shows a static explanation of the app's permissions under a fixed title, and closes on the close
 * button or the action bar's Up arrow.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.torvaren.rto.R;

public class ExplainPermissionsActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_explain_permissions);
		 ActionBar actionBar = getActionBar();
	     if (actionBar != null) {
	     	actionBar.setDisplayHomeAsUpEnabled(true);
	     	actionBar.setTitle("Разрешения");
	     }

		// The close button only finishes this screen and sets no result.
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up acts the same as the close button.
        if (id == android.R.id.home) {
        	finish();
	        return true;
        	
        }
        return super.onOptionsItemSelected(item);
    }

}
