/*
 * Collects and stores a recovery email address in one of two modes, chosen by whether the
 * launching intent carries an "isEmailChange" extra. In change mode the field is prefilled with
 * the stored address. Otherwise it is prefilled from a device account name that looks like an
 * email. The save button validates the trimmed input, writes it through AppPrefs together with a
 * lock time, and in first-set mode moves on to HomeActivity in a cleared task. The screen finishes
 * itself on back and in onStop, so a later visit creates it anew.
 */
package com.dalsafen.applocker.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.util.AppPrefs;
import app.util.AppUtils;

import com.dalsafen.applocker.R;

import java.util.regex.Pattern;

public class PasswordActivity extends BaseActivity {

    public EditText emailField;
    public Button saveButton;
    /**
     * Set once in onCreate from the mere presence of the "isEmailChange" extra; the extra's value
     * is never read, so even a false value selects change mode.
     */
    public boolean emailChange;

    /**
     * Sends the whole task to the background and also finishes, so this screen is not kept for a
     * later return.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        AppUtils.applySavedLanguage(this);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        getSupportActionBar().hide();
        emailField = findViewById(R.id.et_email);
        saveButton = findViewById(R.id.btn_save);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (getIntent() != null && getIntent().hasExtra("isEmailChange"))
            emailChange = true;
        if (emailChange) {
            if (!AppPrefs.getRecoveryEmail().isEmpty() && emailChange) {
                emailField.setText(AppPrefs.getRecoveryEmail());
            }
        } else {
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailField.setText(account.name);

                }
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!emailField.getText().toString().trim().isEmpty()) {

                    if (AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                        // Hides the soft keyboard for whichever view holds focus; with no focused
                        // view there is nothing to hide.
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        Toast.makeText(PasswordActivity.this, (emailChange ? getResources().getString(R.string.security_email_change) : getResources().getString(R.string.security_email_set)), Toast.LENGTH_SHORT).show();
                        AppPrefs.setRecoveryEmail(emailField.getText().toString().trim());
                        // Stores a lock time one second ahead of now, as PinShowActivity's decline
                        // path also does.
                        AppPrefs.setLockTime(System.currentTimeMillis() + 1000);
                        if (!emailChange) {
                            // First-set mode opens HomeActivity as the root of a fresh task,
                            // clearing what was beneath; change mode only finishes and returns to
                            // the caller.
                            startActivity(new Intent(PasswordActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        finish();
                    } else {
                        emailField.requestFocus();
                        emailField.setError(getString(R.string.error_invalid_email));
                    }
                } else {
                    emailField.requestFocus();
                    emailField.setError(getString(R.string.error_empty_email));
                }
            }
        });
    }

    /**
     * Finishing on stop means that leaving the screen without saving discards any typed address.
     */
    @Override
    public void onStop() {
        super.onStop();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
