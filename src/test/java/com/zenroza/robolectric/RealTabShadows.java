package com.zenroza.robolectric;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TabHost;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric ships fake shadows for TabActivity / ActivityGroup / TabHost / TabHost.TabSpec
 * (ShadowTabActivity.getTabHost() returns a fresh, detached TabHost and ShadowTabHost.addTab never
 * starts the tab's Intent). These shadows replace them so that the real framework code runs:
 * TabActivity uses the layout's @android:id/tabhost and LocalActivityManager really launches the
 * child activity of each Intent tab. Registered for all tests in robolectric.properties (shadows=...).
 */
public final class RealTabShadows {
    /**
     * Holds only shadow classes; not for instances.
     */
    private RealTabShadows() {}

    /**
     * Robolectric's ShadowActivity.getParent() returns only what a test set with
     * shadowOf(a).setParent(..), so a tab's child activity (parent set by Activity.attach) sees null.
     * Fall back to the real Activity.mParent. Replaces ShadowActivity as the shadow of every Activity.
     */
    @Implements(Activity.class)
    public static class ParentAwareActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            Activity set = super.getParent();
            // A parent set by a test wins over the one the framework attached.
            return set != null ? set : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** No @Implementation methods: every ActivityGroup method runs the real code. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentAwareActivity {}

    /** No @Implementation methods: every TabActivity method runs the real code. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    /** No @Implementation methods: every TabHost method runs the real code. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    /** No @Implementation methods: every TabSpec method runs the real code. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * ActivityThread.performLaunchActivity (SDK 34+), reached via LocalActivityManager.startActivity,
     * calls SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent); under
     * Robolectric mSystemContext is null (NPE), and the system context's package manager does not
     * implement getSdkSandboxPackageName. An old app never starts SDK-sandbox activities: answer false.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false, minSdk = 34)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, whatever the intent.
            return false;
        }
    }

    /**
     * Remembers which activity asked for each result (for a tab's child the framework passes the
     * child as target), so that the test host can hand the result back to it as Android does; a start
     * with FLAG_ACTIVITY_FORWARD_RESULT takes over its starter's target.
     */
    @Implements(Instrumentation.class)
    public static class ResultTargets extends ShadowInstrumentation {
        /**
         * Identity keys: two intents with equal contents stay separate entries. Entries are
         * removed only when App.step closes the started activity.
         */
        public static final Map<Intent, Activity> TARGETS = new IdentityHashMap<>();
        public static final Map<Intent, Integer> REQUEST_CODES = new IdentityHashMap<>();

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            // A negative code is a plain start without a result.
            if (requestCode >= 0 && target != null) {
                TARGETS.put(intent, target);
                REQUEST_CODES.put(intent, requestCode);
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && target != null) {
                // If the starter had no entry, both values become null and no result is handed
                // back.
                TARGETS.put(intent, TARGETS.remove(target.getIntent())); // the starter's result target moves on
                REQUEST_CODES.put(intent, REQUEST_CODES.remove(target.getIntent()));
            }
            // The normal start still runs, so Robolectric records the intent for App.step to
            // launch.
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }
}
