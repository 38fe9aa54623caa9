package com.dalsafen.applocker.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's own AppCompat screens (HomeActivity, Appbackup, PasswordActivity).
 */
public class BaseActivity extends AppCompatActivity {
}
