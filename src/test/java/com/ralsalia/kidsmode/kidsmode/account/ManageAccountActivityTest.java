/*
 * Checks the kid-account list screen as setup leaves it: switching the current kid, deleting
 * several kids in one pass, entering kids mode, and hiding the add entry once three accounts
 * exist. openManage seeds the store and builds the screen, row and radio reach a kid's row by
 * position, and handBack passes a finished child screen's result to the list, as
 * CreateAccountActivityTest also does.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralsalia.kidsmode.kidsmode.account.CreateAccountActivityTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ManageAccountActivityTest {
    private Context context;
    /**
     * Set only by openManage, so tests call that before reading it.
     */
    private KidsModeRepository repo;

    @Before
    public void setUp() {
        context = TestApp.reset();
    }

    /** Hands the account screen's result back to the manage screen that started it. */
    static void handBack(Activity manage, Activity screen) {
        // The child must have finished; its own intent is what the shadow matches to the manage
        // screen's pending request.
        assertTrue(screen.isFinishing());
        shadowOf(manage).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The manage screen as setup reaches it: the kid Amy, and the main account not locked yet. */
    private Activity openManage(String... moreKids) {
        TestApp.finishSetup(context);
        repo = new KidsModeRepository(context);
        for (String kid : moreKids) {
            // Extra kids get no photo and a fixed birthday, and follow Amy in row order.
            repo.createAccount(kid, null, "2019/1/1", 1);
        }
        KidsModeManager.getInstance().setMainAccountLocked(false);
        return Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
    }

    private static View row(Activity manage, int index) {
        return ((LinearLayout) manage.findViewById(R.id.list_root)).getChildAt(index);
    }

    /** The row drops its radio's id, so the radio is found by its type. */
    private static RadioButton radio(Activity manage, int index) {
        LinearLayout row = (LinearLayout) row(manage, index);
        // The loop has no bound, so every row must hold a RadioButton among its direct children.
        for (int i = 0; ; i++) {
            if (row.getChildAt(i) instanceof RadioButton) {
                return (RadioButton) row.getChildAt(i);
            }
        }
    }

    private static String text(Activity manage, int id) {
        return ((TextView) manage.findViewById(id)).getText().toString();
    }

    @Test
    public void manageSwitchesDeletesAndEntersKidsMode() {
        Activity manage = openManage("Bob", "Cid");
        assertEquals("Amy", text(manage, R.id.user_name));
        assertTrue(radio(manage, 0).isChecked());
        assertEquals(context.getString(R.string.button_enter), text(manage, R.id.bottom_btn_text));
        // A one-element array lets the anonymous receiver record the id it received.
        final int[] switched = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                switched[0] = intent.getIntExtra("account_id", 0);
            }
        }, new IntentFilter("com.ralsalia.kidsmode.SWITCH_ACCOUNT"));

        tap(radio(manage, 1));
        // LocalBroadcastManager delivers on the main looper, so it is idled before the id is read.
        ShadowLooper.idleMainLooper();
        int bob = KidsModeManager.getInstance().getKidsAccountId();
        assertEquals("Bob", repo.getAccount(bob, null).getUserName());
        assertEquals(bob, switched[0]);
        assertEquals("Bob", text(manage, R.id.user_name));
        assertTrue(radio(manage, 1).isChecked() && !radio(manage, 0).isChecked());

        // A long press on Amy's row enters delete mode with her marked; tapping Bob marks him too,
        // and confirming removes both, leaving Cid of the three as the current kid.
        row(manage, 0).performLongClick();
        assertEquals(context.getString(R.string.button_delete), text(manage, R.id.bottom_btn_text));
        tap(row(manage, 1));
        tap(manage.findViewById(R.id.bottom_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_second));
        assertEquals(1, repo.getAllAccounts(null).size());
        assertEquals("Cid", text(manage, R.id.user_name));
        assertEquals(repo.getAllAccounts(null).get(0).getAccountId(),
                KidsModeManager.getInstance().getKidsAccountId());
        assertEquals(1, ((LinearLayout) manage.findViewById(R.id.list_root)).getChildCount());

        // Back leaves delete mode, so the same bottom button now enters kids mode: it locks the
        // main account, starts the home screen and finishes.
        manage.onBackPressed();
        tap(manage.findViewById(R.id.bottom_btn));
        assertTrue(KidsModeManager.getInstance().getMainAccountLocked());
        assertTrue(shadowOf(manage).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void addHidesAtThreeAccounts() {
        // Amy, Bob and the Cid added below make three, the count at which the add entry is
        // removed.
        Activity manage = openManage("Bob");
        View add = manage.findViewById(R.id.add_new_account);
        assertEquals(View.VISIBLE, add.getVisibility());
        tap(add);
        Activity create = CreateAccountActivityTest.follow(manage);
        ((EditText) create.findViewById(R.id.user_name)).setText("Cid");
        tap(create.findViewById(R.id.bottom_btn));
        handBack(manage, create);
        assertEquals(3, ((LinearLayout) manage.findViewById(R.id.list_root)).getChildCount());
        assertEquals(View.GONE, add.getVisibility());
    }
}
