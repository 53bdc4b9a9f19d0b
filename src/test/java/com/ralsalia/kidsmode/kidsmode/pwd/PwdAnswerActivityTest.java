/*
 * Walks the forgot-PIN path the way a parent taps through it: home's settings button, then the PIN
 * gate's forgot link, then the security-question screen. A wrong answer must bring a toast and
 * start no screen. The right answer must open PIN creation, and the new PIN, typed twice, must end
 * up stored as its hash.
 */
package com.ralsalia.kidsmode.kidsmode.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.CreatePwdActivity;
import com.tcl.kidsmode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PwdAnswerActivityTest {

    @Test
    public void theRightAnswerLetsANewPinBeSetAndAWrongOneDoesNot() {
        Context context = TestApp.reset();
        TestApp.finishSetup(context);
        ScreenFlow.grantUsageAccess(context);
        ScreenFlow.enableAccessibility(context);
        ScreenFlow.home(context).get().findViewById(R.id.settings).performClick();
        ScreenFlow.next(ConfirmPwdActivity.class).findViewById(R.id.forgot_pwd).performClick();
        PwdAnswerActivity answer = ScreenFlow.next(PwdAnswerActivity.class);
        // The first question of the array is shown; "Rex", which is accepted below, is the answer
        // TestApp.finishSetup leaves in place.
        assertEquals(context.getResources().getStringArray(R.array.security_questions)[0],
                ((TextView) answer.findViewById(R.id.question)).getText().toString());

        EditText field = answer.findViewById(R.id.answer);
        field.setText("Max");
        answer.findViewById(R.id.ok).performClick();
        assertEquals(context.getString(R.string.pwd_answer_wrong), ShadowToast.getTextOfLatestToast());
        // Null means the wrong answer started no activity, so the parent stays on the question
        // screen.
        assertNull(ScreenFlow.lastStarted());

        field.setText("Rex");
        answer.findViewById(R.id.ok).performClick();
        CreatePwdActivity create = ScreenFlow.next(CreatePwdActivity.class);
        // The same PIN is typed and confirmed twice, once to enter it and once to repeat it; only
        // then is it stored.
        for (int i = 0; i < 2; i++) {
            ScreenFlow.typePin(create, "9753");
            create.findViewById(R.id.bt_ok).performClick();
        }
        // The stored value is compared with KidsModeUtils.hashPassword of the digits, so the plain
        // PIN is not what gets saved.
        assertEquals(KidsModeUtils.hashPassword("9753"), PreferenceUtils.getParentalPassword(context));
    }
}
