/*
 * Builds its screen in code, with no layout resource: a vertical layout of the intro text above an
 * OK button. Leaving by back keeps Activity's default RESULT_CANCELED.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells a try-me user what trying means. OK returns RESULT_OK; back cancels. An app shows it by
 * declaring it in its manifest.
 */
public class TryMeIntroActivity extends Activity {

    /**
     * Derived from the hash of the class's simple name, so callers can match this screen's result
     * without a shared constant.
     */
    public static final int REQUEST_CODE = Math.abs(TryMeIntroActivity.class.getSimpleName().hashCode());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.try_me_intro_text);
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText(R.string.user_credentials_button_text_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                // Finishing right after setResult delivers the result to the activity that started
                // this screen.
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
