// Part of the start (stubs/host): under Robolectric nothing plays Android's activity stack, so
// this does. It launches the activities the app starts, pauses the one left behind, hands a
// finished activity's result back to the one that asked for it, and runs the main looper. With a
// log it prints each activity started, the main status line and the text of each dialog shown.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortatec.android.mobileidsentry.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppDriver {
    private final PrintStream m_oLog;
    private final List<ActivityController<? extends Activity>> m_oStack = new ArrayList<>();
    private final List<Integer> m_oRequestCodes = new ArrayList<>();
    private int m_iDialogsReported = 0;
    private CharSequence m_sStatus = "";

    public AppDriver(PrintStream oLog) {
        m_oLog = oLog;
    }

    /** Launches the app's launcher activity as Android does from the home screen. */
    public <T extends Activity> T start(Class<T> oClass) {
        Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortatec.android.mobileidsentry", oClass.getName());
        push(Robolectric.buildActivity(oClass, oIntent), -1);
        return oClass.cast(top());
    }

    /** The activity in front, or null when the app has closed. */
    public Activity top() {
        return m_oStack.isEmpty() ? null : m_oStack.get(m_oStack.size() - 1).get();
    }

    /**
     * Runs the app, 100 ms of the main looper's clock a round, until the condition holds; false
     * when it still does not after the given real time.
     */
    public boolean runUntil(BooleanSupplier oCondition, long lTimeoutMs) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + lTimeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            while (step()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            report();
            if (oCondition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > lEnd) return false;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void push(ActivityController<? extends Activity> oController, int iRequestCode) {
        m_oStack.add(oController);
        m_oRequestCodes.add(iRequestCode);
        log("activity: " + oController.get().getClass().getSimpleName());
        oController.setup();
    }

    /** Makes one move between activities; false when there is none to make. */
    private boolean step() {
        Activity oTop = top();
        if (oTop == null) return false;
        ShadowActivity oShadow = shadowOf(oTop);
        ShadowActivity.IntentForResult oStarted = oShadow.getNextStartedActivityForResult();
        if (oStarted != null) {
            oShadow.getNextStartedActivity();
            String sClass = oStarted.intent.getComponent().getClassName();
            for (int i = 0; i < m_oStack.size(); i++) {
                if ((oStarted.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                        && m_oStack.get(i).get().getClass().getName().equals(sClass)) {
                    // Up: back to the instance in the stack, closing those above it.
                    for (int j = i + 1; j < m_oStack.size(); j++) m_oStack.get(j).get().finish();
                    // This reuses the instance and calls onNewIntent. Android, unless the
                    // single-top flag or launch mode is also set, finishes that instance and
                    // creates a new one.
                    m_oStack.get(i).newIntent(oStarted.intent);
                    return true;
                }
            }
            // The activity left behind is only paused, and later only resumed. Android also stops
            // a fully covered activity and restarts it on return.
            m_oStack.get(m_oStack.size() - 1).pause();
            try {
                push(Robolectric.buildActivity(Class.forName(sClass).asSubclass(Activity.class), oStarted.intent), oStarted.requestCode);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        }
        if (!oTop.isFinishing()) return false;

        int iResultCode = oShadow.getResultCode();
        Intent oResultData = oShadow.getResultIntent();
        int iRequestCode = m_oRequestCodes.remove(m_oRequestCodes.size() - 1);
        m_oStack.remove(m_oStack.size() - 1).pause().stop().destroy();
        log("finished: " + oTop.getClass().getSimpleName());
        if (m_oStack.isEmpty()) return true;
        Activity oCaller = top();
        if (iRequestCode >= 0) {
            try {
                Method oOnActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                oOnActivityResult.setAccessible(true);
                oOnActivityResult.invoke(oCaller, iRequestCode, iResultCode, oResultData);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex.getCause());
            }
        }
        m_oStack.get(m_oStack.size() - 1).resume();
        return true;
    }

    private void report() {
        List<Dialog> oDialogs = ShadowDialog.getShownDialogs();
        for (; m_iDialogsReported < oDialogs.size(); m_iDialogsReported++) {
            Dialog oDialog = oDialogs.get(m_iDialogsReported);
            String sText = oDialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) oDialog).getMessage())
                    : String.valueOf(((TextView) oDialog.findViewById(R.id.lblMessage)).getText());
            log("dialog: " + shadowOf(oDialog).getTitle() + ": " + sText);
        }
        if (m_oStack.isEmpty()) return;
        TextView oStatus = (TextView) m_oStack.get(0).get().findViewById(R.id.txtStatusMessage);
        if (oStatus != null && !oStatus.getText().toString().equals(m_sStatus.toString())) {
            m_sStatus = oStatus.getText();
            log("status: " + m_sStatus);
        }
    }

    private void log(String sLine) {
        if (m_oLog != null) m_oLog.println(sLine);
    }
}
