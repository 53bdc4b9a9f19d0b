/*
 * Drives the kid-account screen under Robolectric through setup, the manage screen and direct
 * launches, then checks what the repository stored. Static helpers act as a user: tap clicks only
 * shown, enabled views, follow builds whichever screen was started last, spin turns a number wheel
 * with d-pad keys, and choosePhotoSource walks the photo dialog and returns the intent it fired.
 * Results from this screen reach the manage screen through ManageAccountActivityTest.handBack, and
 * that class in turn uses tap and follow from here. Every test starts from TestApp.reset, and
 * several then call TestApp.finishSetup to get a kid account to work on.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.hubert.library.CustomNumberPickerView;
import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.common.ImageCropper;
import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.model.LauncherProvider;
import com.tcl.kidsmode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Real pixels, so the number wheels show their labels and the composed photo can be looked at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAccountActivityTest {
    /**
     * App context from TestApp.reset, set before every test; repositories, strings and files are
     * reached through it.
     */
    private Context context;

    @Before
    public void setUp() {
        context = TestApp.reset();
    }

    /** A user's tap: only on a view that is shown and enabled. */
    static void tap(View view) {
        // checkedPerformClick throws if the view is hidden or disabled, unlike performClick;
        // anEmptyNameStoresNothing relies on that difference to reach a disabled button.
        shadowOf(view).checkedPerformClick();
    }

    /** Builds the screen that the given one started last. */
    static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be followed once; the class named by its component is then built through create,
        // start and resume by setup().
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A component naming a class absent from the classpath becomes an unchecked failure,
            // so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Turns a wheel to the index, one d-pad step at a time, letting each step's scroll finish. */
    static void spin(Activity screen, int wheelId, int index) {
        // index is the wheel's value, not its label; the loop ends only on reaching it, so it must
        // lie between the wheel's min and max value.
        CustomNumberPickerView wheel = screen.findViewById(wheelId);
        while (wheel.getValue() != index) {
            // Down raises the value and up lowers it, one step per press and release.
            int key = wheel.getValue() < index ? KeyEvent.KEYCODE_DPAD_DOWN
                    : KeyEvent.KEYCODE_DPAD_UP;
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // Each step scrolls over time; idling the main looper for a second lets that work run,
            // and computeScroll settles the offset before getValue is read again.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            wheel.computeScroll();
        }
    }

    /**
     * The text shown for the wheel's current value; on the year wheel index 0 is 1990, so index 19
     * reads 2009.
     */
    static String label(Activity screen, int wheelId) {
        return ((CustomNumberPickerView) screen.findViewById(wheelId)).getContentByCurrValue();
    }

    static Bitmap shownPhoto(Activity screen) {
        // The photo view must hold a BitmapDrawable, or the cast fails.
        ImageView photo = screen.findViewById(R.id.iv_photo);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    static Bitmap redImage() {
        // An opaque 64-pixel red square, used as the source for both camera and gallery photos so
        // that results can be compared with sameAs.
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        return image;
    }

    /** Opens the photo dialog and picks the source at this row, as the user taps it. */
    static Intent choosePhotoSource(Activity screen, int row) {
        tap(screen.findViewById(R.id.iv_photo));
        // The dialog appears only after the main looper runs, so it is idled before the latest
        // dialog is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 launches the camera and row 1 the gallery, as the first test asserts.
        shadowOf(dialog.getListView()).performItemClick(row);
        ShadowLooper.idleMainLooper();
        // The intent of the last startActivityForResult; passing it back to receiveResult lets the
        // shadow match it to the screen's request.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void setupCreatesTheFirstKidAndManageAddsAnother() throws Exception {
        // Setup creates Amy; deleting her and switching to account 0 leaves no kid, so the screen
        // below runs as setup's first-kid step.
        int amy = TestApp.finishSetup(context);
        new KidsModeRepository(context).deleteAccount(amy);
        KidsModeManager.getInstance().switchAccount(context, 0);
        KidsModeManager.getInstance().setMainAccountLocked(false);
        // Two years back stays under the year wheel's top, the current year; index year - 1990
        // selects it.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2;

        // Setup's last step: the first kid, with a photo from the camera.
        Activity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.user_name)).setText("Bob");
        spin(create, R.id.user_birthday_year, year - 1990);
        Intent camera = choosePhotoSource(create, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera by writing a red PNG to the EXTRA_OUTPUT URI the screen handed
        // over; the result then carries no data intent.
        try (OutputStream out = context.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            redImage().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        Bitmap shown = shownPhoto(create);
        // A red centre with a fully transparent corner shows the photo was masked, not only
        // scaled.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        // Saves the kid; the manage screen it starts is picked up by follow below.
        tap(create.findViewById(R.id.bottom_btn));

        List<AccountDbItem> kids = new KidsModeRepository(context).getAllAccounts(null);
        assertEquals(1, kids.size());
        assertEquals("Bob", kids.get(0).getUserName());
        // Only the year is checked; month and day stay at whatever the wheels opened on.
        assertTrue(kids.get(0).getBirthday().startsWith(year + "/"));
        // sameAs compares size, config and every pixel, so the stored photo is exactly the masked
        // one that was shown.
        assertTrue(kids.get(0).getUserPhoto().sameAs(shown));
        // The new kid becomes the current account.
        assertEquals(kids.get(0).getAccountId(), KidsModeManager.getInstance().getKidsAccountId());

        // The manage screen follows; its "add" opens the same screen, here with a gallery photo.
        Activity manage = follow(create);
        assertTrue(manage instanceof ManageAccountActivity);
        tap(manage.findViewById(R.id.add_new_account));
        Activity add = follow(manage);
        ((EditText) add.findViewById(R.id.user_name)).setText("Cid");
        // The gallery result carries a file URI to a red PNG in its data, whereas the camera path
        // reads its own output URI.
        File picked = File.createTempFile("picked", ".png");
        try (OutputStream out = new FileOutputStream(picked)) {
            redImage().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = choosePhotoSource(add, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        tap(add.findViewById(R.id.bottom_btn));
        // The add screen has finished with a result; the manage screen gets it before its rows are
        // counted.
        ManageAccountActivityTest.handBack(manage, add);

        assertEquals(2, ((LinearLayout) manage.findViewById(R.id.list_root)).getChildCount());
        String text = KidsModeStart.visibleText(manage);
        assertTrue(text, text.contains("Bob") && text.contains("Cid"));
        // The same red source through either path gives the same stored photo: Cid's, the second
        // account, equals Bob's shown one.
        assertTrue(new KidsModeRepository(context).getAllAccounts(null).get(1).getUserPhoto()
                .sameAs(shown));
    }

    /** A red rounded photo with a blue middle; a corner radius of a third of its side. */
    static Bitmap roundedPhoto(int size) {
        // For size 120: corner radius 40 and a blue square from 30 to 90 on both axes; pixels
        // outside the rounded corners stay transparent.
        Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRoundRect(new RectF(0, 0, size, size), size / 3f, size / 3f, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(size / 4f, size / 4f, size * 3 / 4f, size * 3 / 4f, paint);
        return photo;
    }

    @Test
    public void aPhotoUnder100PixelsIsCroppedLikeTheSameAtDoubleSizeAndNoPhotoGivesNull() {
        ContactIconFactory icons = (ContactIconFactory) ServiceLocator.getInstance().getAppConfig(2);
        Bitmap small = icons.composeContactIcon(roundedPhoto(60));
        Bitmap large = icons.composeContactIcon(roundedPhoto(120));
        // At mid-height x = 20 lies in red in the 120 source, left of its blue (30 to 90); in the
        // 60 source it lies in blue (15 to 45), so red there in the small result means it was
        // treated like the doubled one.
        int y = large.getHeight() / 2;
        assertEquals(Color.RED, large.getPixel(20, y));
        assertEquals(Color.RED, small.getPixel(20, y));
        // With a null first argument the crop returns null instead of an image.
        assertNull(new ImageCropper().cropWithMask(null, large, large, 0, 0));
    }

    @Test
    public void anEmptyNameStoresNothing() {
        Activity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // With no name the button stays disabled; performClick is used here, as tap would refuse
        // the view, to show the handler still rejects it with a toast and stores nothing.
        assertTrue(!create.findViewById(R.id.bottom_btn).isEnabled());
        create.findViewById(R.id.bottom_btn).performClick();
        assertEquals(context.getString(R.string.tips_no_user_name),
                ShadowToast.getTextOfLatestToast());
        assertTrue(new KidsModeRepository(context).getAllAccounts(null).isEmpty());
    }

    @Test
    public void editLoadsAndSavesAKidAndDeleteRemovesAllItsData() {
        int amy = TestApp.finishSetup(context);
        KidsModeRepository repo = new KidsModeRepository(context);
        // Gives Amy one of each kind of per-account data, allowed app, contact, usage time,
        // settings, launcher preferences and a launcher database, so her deletion can be checked
        // against each.
        repo.replaceWhiteListApps(new ArrayList<>(Arrays.asList(
                new WhiteListAppItem("com.example.paint", "A"))));
        repo.updateContact(new ContactDbItem(7L, "Mum", null, null, null));
        repo.createUsageTime();
        repo.addDefaultSettings();
        context.getSharedPreferences(LauncherProvider.getPrefsName(amy), 0).edit()
                .putInt("screens", 1).commit();
        context.openOrCreateDatabase(LauncherProvider.getDatabaseName(amy), 0, null).close();
        // A 29 February birthday in a leap year, so the day wheel must open on index 28.
        int bob = repo.createAccount("Bob", redImage(), "2016/2/29", 1);
        KidsModeManager.getInstance().setMainAccountLocked(false);
        Activity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        LinearLayout rows = manage.findViewById(R.id.list_root);

        // Rows follow creation order: 0 is Amy, 1 is Bob.
        tap(rows.getChildAt(1).findViewById(R.id.edit));
        Activity edit = follow(manage);
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.user_name)).getText().toString());
        // The three wheel labels joined with slashes reproduce the stored string exactly, with no
        // zero padding.
        assertEquals("2016/2/29", label(edit, R.id.user_birthday_year) + "/"
                + label(edit, R.id.user_birthday_month) + "/"
                + label(edit, R.id.user_birthday_day));
        assertTrue(shownPhoto(edit).sameAs(redImage()));
        ((EditText) edit.findViewById(R.id.user_name)).setText("Ben");
        // action_btn saves the edit; the photo was not touched, so the stored one must still be
        // the red source.
        tap(edit.findViewById(R.id.action_btn));
        ManageAccountActivityTest.handBack(manage, edit);
        assertEquals("Ben", repo.getAccount(bob, null).getUserName());
        assertTrue(repo.getAccount(bob, null).getUserPhoto().sameAs(redImage()));
        assertTrue(KidsModeStart.visibleText(manage).contains("Ben"));

        tap(rows.getChildAt(0).findViewById(R.id.edit));
        edit = follow(manage);
        // On an edit screen the bottom button deletes, and the dialog's second button confirms.
        tap(edit.findViewById(R.id.bottom_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_second));
        ManageAccountActivityTest.handBack(manage, edit);
        assertNull(repo.getAccount(amy, null));
        assertEquals(1, rows.getChildCount());
        // With Amy gone, the remaining kid, Bob, becomes current.
        assertEquals(bob, KidsModeManager.getInstance().getKidsAccountId());
        assertTrue(!Arrays.asList(context.databaseList())
                .contains(LauncherProvider.getDatabaseName(amy)));
        // Preferences are an XML file under shared_prefs, beside the files directory, named for
        // Amy's id.
        assertTrue(!new File(context.getFilesDir().getParent(), "shared_prefs/"
                + LauncherProvider.getPrefsName(amy) + ".xml").exists());
        // The repository reads the current account's data, so switching back to Amy's id shows
        // what is left under it: nothing.
        KidsModeManager.getInstance().switchAccount(context, amy);
        assertTrue(repo.getWhiteListApps().isEmpty());
        assertTrue(repo.getContacts().isEmpty());
        assertTrue(repo.isUsageTimeEmpty());
        assertNull(repo.getAccountSettings());
    }

    @Test
    public void daysInMonthFollowTheGregorianCalendar() {
        // Months are 1-based here. 2016 divides by 4, so it is leap; 1900 divides by 100 but not
        // 400, so it is common; 2000 divides by 400, so it is leap.
        assertEquals(31, AccountHelper.daysInMonth(1, 2019));
        assertEquals(30, AccountHelper.daysInMonth(4, 2019));
        assertEquals(29, AccountHelper.daysInMonth(2, 2016));
        assertEquals(28, AccountHelper.daysInMonth(2, 1900));
        assertEquals(29, AccountHelper.daysInMonth(2, 2000));
    }

    @Test
    public void theDayWheelFollowsMonthAndYearAndTheBirthdayIsStoredAsYMD() {
        TestApp.finishSetup(context);
        // Launched directly with a mode extra of 1; the new account's id is later read from the
        // result intent.
        Intent add = new Intent(context, CreateAccountActivity.class).putExtra("mode", 1);
        Activity create = Robolectric.buildActivity(CreateAccountActivity.class, add).setup().get();
        spin(create, R.id.user_birthday_year, 2016 - 1990);
        // Month index 1 is February; 2016 is leap, so the day wheel holds 29 days, indices 0 to
        // 28.
        spin(create, R.id.user_birthday_month, 1);
        CustomNumberPickerView day = create.findViewById(R.id.user_birthday_day);
        assertEquals(28, day.getMaxValue());
        spin(create, R.id.user_birthday_day, 28);
        // In 2015 February has 28 days (max 27), and the 29th picked before falls back to day 1,
        // not the last day.
        spin(create, R.id.user_birthday_year, 2015 - 1990);
        assertEquals(27, day.getMaxValue());
        assertEquals("1", label(create, R.id.user_birthday_day));

        // In the current year no day after today, nor after the month's last day, can be picked.
        CustomNumberPickerView year = create.findViewById(R.id.user_birthday_year);
        spin(create, R.id.user_birthday_year, year.getMaxValue());
        Calendar today = Calendar.getInstance();
        int month = Integer.parseInt(label(create, R.id.user_birthday_month));
        // In today's month the days end at today's date, in any other month at its length; wheel
        // values start at 0, hence the + 1.
        int last = month == today.get(Calendar.MONTH) + 1 ? today.get(Calendar.DAY_OF_MONTH)
                : AccountHelper.daysInMonth(month, today.get(Calendar.YEAR));
        assertEquals(last, day.getMaxValue() + 1);

        spin(create, R.id.user_birthday_year, 2009 - 1990);
        // Indices are zero-based: month 10 is November and day 4 is the 5th, so the birthday is
        // stored as 2009/11/5 without padding.
        spin(create, R.id.user_birthday_month, 10);
        spin(create, R.id.user_birthday_day, 4);
        ((EditText) create.findViewById(R.id.user_name)).setText("Dan");
        tap(create.findViewById(R.id.bottom_btn));
        // The screen returns the new account's id in its result under account_id.
        int id = shadowOf(create).getResultIntent().getIntExtra("account_id", 0);
        assertEquals("2009/11/5",
                new KidsModeRepository(context).getAccount(id, null).getBirthday());
    }
}
