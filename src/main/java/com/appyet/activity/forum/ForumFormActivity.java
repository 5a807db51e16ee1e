package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.foooot.en.direct.R;

import api.ApiResponse.ActionResult;
import util.BackgroundTask;
import util.ErrorLogger;

/**
 * A screen of text fields and one button that sends them to the forum off the main thread. A
 * required field left empty is refused before any call; the server's refusal is shown; success
 * sets result 1 and finishes.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    private static final int[] FIELD_IDS = {R.id.form_field_1, R.id.form_field_2, R.id.form_field_3};

    protected ApplicationContext appContext;
    protected long moduleId;
    protected EditText[] fields;
    private TextView messageView;
    private Button button;

    /** Hints of the fields to show, in order. */
    protected abstract int[] getFieldHints();

    /** How many of the first fields must not be empty. */
    protected abstract int getRequiredFields();

    protected abstract int getButtonText();

    /** Sends the values; runs off the main thread. */
    protected abstract ActionResult send(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        int[] hints = getFieldHints();
        fields = new EditText[hints.length];
        for (int i = 0; i < FIELD_IDS.length; i++) {
            EditText field = (EditText) findViewById(FIELD_IDS[i]);
            if (i < hints.length) {
                field.setHint(hints[i]);
                fields[i] = field;
            } else {
                field.setVisibility(View.GONE);
            }
        }
        messageView = (TextView) findViewById(R.id.form_message);
        button = (Button) findViewById(R.id.form_button);
        button.setText(getButtonText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
            if (i < getRequiredFields() && values[i].isEmpty()) {
                messageView.setText(R.string.form_field_empty);
                return;
            }
        }
        button.setEnabled(false);
        new BackgroundTask<Void, Void, ActionResult>() {
            @Override
            public ActionResult doInBackground(Void... params) {
                try {
                    return send(values);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ActionResult result) {
                button.setEnabled(true);
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    messageView.setText(result.message);
                } else {
                    messageView.setText(R.string.standard_error_message);
                }
            }
        }.execute();
    }
}
