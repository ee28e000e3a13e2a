package com.calsalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Contact form opened from the options menus. Send fills the feedback formats from the form and
 * hands the message to the user's e-mail app through a chooser, then closes the form.
 */
public class FormActivity extends Activity {

	/** Where feedback goes; the user's mail app still shows it before sending. */
	static final String FEEDBACK_ADDRESS = "feedback@calsalor.example";

	private EditText nameField;
	private EditText emailField;
	private Spinner feedbackSpinner;
	private EditText bodyField;
	private CheckBox responseCheckbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form);

		nameField = (EditText) findViewById(R.id.EditTextName);
		emailField = (EditText) findViewById(R.id.EditTextEmail);
		bodyField = (EditText) findViewById(R.id.EditTextFeedbackBody);
		responseCheckbox = (CheckBox) findViewById(R.id.CheckBoxResponse);

		feedbackSpinner = (Spinner) findViewById(R.id.SpinnerFeedbackType);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.feedbacktypelist, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feedbackSpinner.setAdapter(adapter);

		Button sendButton = (Button) findViewById(R.id.ButtonSendFeedback);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		String name = nameField.getText().toString();
		String email = emailField.getText().toString();
		String type = feedbackSpinner.getSelectedItem().toString();
		String feedback = bodyField.getText().toString();
		String response = getString(responseCheckbox.isChecked()
				? R.string.feedbackmessagebody_responseyes : R.string.feedbackmessagebody_responseno);

		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackmessagesubject_format, type));
		mail.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.feedbackmessagebody_format, feedback, name, email, type, response));
		startActivity(Intent.createChooser(mail, getString(R.string.feedbackbutton)));
		finish();
	}
}
