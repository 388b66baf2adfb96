package de.telbevel.ttstool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Legal screen, opened from the main menu's Legal entry. Shows the app's legal notice.
 */
public class StartActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView notice = new TextView(this);
		notice.setText(R.string.text_legal);
		setContentView(notice);
	}
}
