/*
 * Hosts the playground edit screen: it inflates the layout, installs the toolbar as the action bar
 * and sets the edit title.
 */
package com.prilelia.playgroundsmap;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class EditPlaygroundActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_playground);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle(getString(R.string.editPlayground));
	}


}
