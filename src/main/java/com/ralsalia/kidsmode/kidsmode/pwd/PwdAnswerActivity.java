/*
 * Shows the stored security question and checks the typed answer against the stored one. A match
 * resets the parental password and moves on to creating a new PIN; a mismatch shows a toast and
 * stays on this screen.
 */
package com.ralsalia.kidsmode.kidsmode.pwd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.prevent.CreatePwdActivity;

/**
 * Forgotten PIN: shows the stored security question. The right answer clears the PIN, so that
 * CreatePwdActivity sets a new one without asking for the old one.
 */
public class PwdAnswerActivity extends Activity implements View.OnClickListener {

    private EditText answerEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KidsModeUtils.setupActivity(this);
        setContentView(R.layout.activity_pwd_answer);
        String[] questions = getResources().getStringArray(R.array.security_questions);
        TextView questionView = findViewById(R.id.question);
        // The stored question id is the index into the array that PwdQuestionActivity saved it
        // from.
        questionView.setText(questions[PreferenceUtils.getSecurityQuestionId(this)]);
        answerEdit = findViewById(R.id.answer);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimmed just as PwdQuestionActivity trims before storing, then compared exactly, so case
        // still matters.
        String answer = answerEdit.getText().toString().trim();
        if (answer.equals(PreferenceUtils.getSecurityAnswer(this))) {
            PreferenceUtils.setParentalPassword(this, "");
            // This screen finishes so that Back from the new PIN screen does not return to the
            // question.
            startActivity(new Intent(this, CreatePwdActivity.class));
            finish();
        } else {
            Toast.makeText(this, R.string.pwd_answer_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
