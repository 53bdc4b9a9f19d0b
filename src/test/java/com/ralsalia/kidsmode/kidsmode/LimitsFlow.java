package com.ralsalia.kidsmode.kidsmode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralsalia.kidsmode.kidsmode.settings.KidsSettingsActivity;
import com.tcl.kidsmode.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the screens a user walks through from the settings list, kept as a stack the way
 * the system keeps them, and the gestures a finger makes on them.
 */
public class LimitsFlow {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requests = new ArrayList<>();

    /** Opens the settings list with its first-use guides already seen. */
    public LimitsFlow(Context context) {
        context.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE).edit()
                .putBoolean("KIDS_GUIDE_ADD_APP", true).putBoolean("KIDS_GUIDE_ADD_CONTACT", true)
                .putBoolean("KIDS_GUIDE_SET_TIME", true).commit();
        push(Robolectric.buildActivity(KidsSettingsActivity.class), -1);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Taps the settings row with this title and returns the screen it opens. */
    public Activity openRow(int titleRes) {
        ListView list = top().findViewById(R.id.lv_settings);
        String title = top().getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_title);
            if (text != null && title.contentEquals(text.getText())) {
                return tap(list.getChildAt(i));
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the view; if that starts a screen, the screen is returned, else the current one. */
    public Activity tap(View view) {
        press(view);
        IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            stack.get(stack.size() - 1).pause().stop();
            try {
                push(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), delivered(next.intent)), next.requestCode);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return top();
    }

    /** The top screen has finished: it goes, its result is handed back, the one below resumes. */
    public Activity back() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        int request = requests.remove(requests.size() - 1);
        assertTrue(done.get().isFinishing());
        done.pause().stop().destroy();
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        below.restart();
        if (request >= 0) {
            Intent data = shadowOf(done.get()).getResultIntent();
            shadowOf(below.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
                    data == null ? null : delivered(data));
        }
        below.resume();
        ShadowLooper.idleMainLooper();
        return top();
    }

    /** The copy the system hands over: intents cross processes as parcels. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(LimitsFlow.class.getClassLoader());
        return copy;
    }

    private void push(ActivityController<? extends Activity> controller, int request) {
        controller.setup();
        stack.add(controller);
        requests.add(request);
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap on a shown, enabled view, once the screen has settled. */
    public static void press(View view) {
        settle();
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        settle();
    }

    /** The BACK key pressed and let go on the screen's window. */
    public static void pressBack(Activity screen) {
        View window = screen.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Lets the screen's queued background tasks finish and post their results, as a user waits. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The action of the service intent the app sent last. */
    public static String lastServiceAction() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1).getAction();
    }

    /** The row at this position of a list, laid out as the screen shows it. */
    public static View row(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the wheel below or above its middle, the shorter way round, until it shows this value. */
    public static void turnTo(NumberPicker picker, int value) {
        int count = picker.getMaxValue() - picker.getMinValue() + 1;
        int steps = ((value - picker.getValue()) % count + count) % count;
        boolean forward = steps <= count / 2;
        int y = forward ? picker.getHeight() - 2 : 2;
        for (int i = 0; i < (forward ? steps : count - steps); i++) {
            touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2, y);
            touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2, y);
            for (int frame = 0; frame < 20; frame++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // What each drawn frame does while the wheel scrolls.
                picker.computeScroll();
            }
        }
    }

    /** Drags the swipe row from its end edge to its start, so it opens on its actions. */
    public static void swipe(View sweepView) {
        int from = sweepView.getWidth() - 2;
        int y = sweepView.getHeight() / 2;
        touch(sweepView, MotionEvent.ACTION_DOWN, from, y);
        for (int x = from; x >= 0; x -= 20) {
            touch(sweepView, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(sweepView, MotionEvent.ACTION_UP, 0, y);
        assertTrue(sweepView.getScrollX() > 0);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
