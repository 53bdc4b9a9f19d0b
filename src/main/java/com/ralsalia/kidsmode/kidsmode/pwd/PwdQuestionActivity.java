package com.ralsalia.kidsmode.kidsmode.pwd;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

/**
 * Setup step after the PIN: a security question and its answer, which PwdAnswerActivity checks
 * when the PIN is forgotten. The question id is its index in R.array.security_questions.
 */
public class PwdQuestionActivity extends Activity implements View.OnClickListener {

    private Spinner questionSpinner;
    private EditText answerEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KidsModeUtils.setupActivity(this);
        setContentView(R.layout.activity_pwd_question);
        questionSpinner = findViewById(R.id.question);
        answerEdit = findViewById(R.id.answer);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (!getIntent().getBooleanExtra("cancel_back_press", false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        String answer = answerEdit.getText().toString().trim();
        // An empty answer would leave the setup chain on this screen, so it is not stored.
        if (TextUtils.isEmpty(answer)) {
            Toast.makeText(this, R.string.pwd_answer_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        PreferenceUtils.setSecurityQuestionId(this, questionSpinner.getSelectedItemPosition());
        PreferenceUtils.setSecurityAnswer(this, answer);
        KidsModeNavigator.redirectIfLocked(this);
    }
}
