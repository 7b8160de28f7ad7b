package com.velrovia.teamup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.teamup.R;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.LoginEvent;
import com.velrovia.teamup.login.LoginTask;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.squareup.otto.Subscribe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Login screen: user id and password. The password is sent as its SHA-256 hash (lowercase hex of
 * the UTF-8 bytes). A successful login opens a fresh MainActivity, a failed one shows the
 * LoginEvent's message and stays. This is the only place that writes the last used user id and
 * the remember-password choice, which LoginTask keeps when it resets the preferences, and the
 * remembered password, stored after a successful login while the choice is checked.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText userIdField;
    private EditText passwordField;
    private CheckBox rememberPasswordCheckBox;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        userIdField = findViewById(R.id.login_user_id);
        passwordField = findViewById(R.id.login_password);
        rememberPasswordCheckBox = findViewById(R.id.login_remember_password);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.login_progress);
        messageView = findViewById(R.id.login_message);

        // Restored views keep what was typed; only a first start is filled from the preferences.
        if (savedInstanceState == null) {
            PreferenceManager preferenceManager = PreferenceManager.get(this);
            userIdField.setText(preferenceManager.getLastUsedUsername());
            rememberPasswordCheckBox.setChecked(preferenceManager.isRememberPasswordEnabled());
            passwordField.setText(preferenceManager.getRememberedPassword());
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    /**
     * Refuses an empty field before anything is sent. Otherwise the user id and the
     * remember-password choice are stored before LoginTask runs, because LoginTask carries them
     * over its reset of the preferences.
     */
    private void attemptLogin() {
        String userId = userIdField.getText().toString().trim();
        String password = passwordField.getText().toString();

        messageView.setVisibility(View.GONE);

        if (userId.isEmpty()) {
            userIdField.setError(getString(R.string.field_required));
            userIdField.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.field_required));
            passwordField.requestFocus();
            return;
        }

        PreferenceManager preferenceManager = PreferenceManager.get(this);
        preferenceManager.setLastUsedUsername(userId);
        preferenceManager.setRememberPasswordEnabled(rememberPasswordCheckBox.isChecked());

        setBusy(true);

        L.i("Logging in user {0}", userId);
        new LoginTask(this, userId, hashPassword(password)).executeThreaded();
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        L.d("onLoginEvent, success={0}, httpStatus={1}", event.success, event.httpStatus);

        setBusy(false);

        if (event.success) {
            // Stored only now, because LoginTask's reset of the preferences drops it.
            PreferenceManager.get(this).setRememberedPassword(
                    rememberPasswordCheckBox.isChecked() ? passwordField.getText().toString() : null);
            // MainActivity builds its tabs from the ACL in onCreate, so it must be a new one.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } else {
            messageView.setText(event.message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    private void setBusy(boolean busy) {
        userIdField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
        rememberPasswordCheckBox.setEnabled(!busy);
        loginButton.setEnabled(!busy);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * SHA-256 of the UTF-8 bytes of the password, as lowercase hex.
     */
    private static String hashPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
