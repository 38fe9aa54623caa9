/*
 * Acts as a launch trampoline: onCreate immediately starts SpaceProtect in a new, cleared task
 * that is excluded from recents, then finishes without waiting for any input. The "type" extra is
 * set to 0 only when the lock type lacks "PASSCODE". Because "flag" is false, a back press in
 * SpaceProtect sends the task to the background rather than finishing it.
 */
package com.dalsafen.applocker.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

public class SpaceManager extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLanguage(this);
        setContentView(R.layout.activity_space_manager);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = new Intent(this, SpaceProtect.class);
        if (!UILApplication.getInstance().getLockType().contains("PASSCODE"))
            intent.putExtra("type", 0);
        intent.putExtra("flag", false);
        intent.putExtra("from_sapce_manage", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
