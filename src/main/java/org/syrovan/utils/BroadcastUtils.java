/*
 * Sends a named broadcast action, optionally with a seek position extra, to the components that
 * can react to it. The four sendAction methods share one scheme. First, depending on the private
 * static flags, they ask the PackageManager for matching receivers, activities and services and
 * send each one an explicit copy. Next, when the action name contains a routing marker, they send
 * explicit copies to the app's own MediaBroadcastReceiver, MediaPlayerService and
 * MediaPlayerActivity. Last, they send one implicit broadcast if no counted send succeeded. The
 * two sendActionToReceiver overloads skip all of this and target MediaBroadcastReceiver alone.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.syrovan.mediaplayer.MediaBroadcastReceiver;
import org.syrovan.mediaplayer.MediaPlayerActivity;
import org.syrovan.mediaplayer.MediaPlayerService;

/** Helper class to manage Intents and services.
 *
 */
public class BroadcastUtils {

    /**
     * Log tag passed to Logger by every method here.
     */
    private static final String TAG = "BroadcastUtils";
    /**
     * Routing markers: the targeted sends look for these as substrings anywhere in the action
     * name, so an action containing TO_ALL qualifies for all three of the app's own components.
     */
    private static final String	TO_RECEIVER	= "TO_RECEIVER";
    private static final String	TO_SERVICE	= "TO_SERVICE";
    private static final String	TO_ACTIVITY	= "TO_ACTIVITY";
    private static final String TO_ALL = "TO_ALL";

    /**
     * Flags ending in Activity govern sendActionA and sendActionAPosition; those ending in Context
     * govern sendActionC and sendActionCPosition. The find flags switch the PackageManager lookups
     * on or off. These fields are private and nothing in this class assigns them, so with these
     * values the Activity variants run the lookups only and the Context variants always go
     * straight to the implicit fallback.
     */
    private static boolean findReceiverActivity = true;
    private static boolean findReceiverContext = false;
    private static boolean findActivityActivity = true;
    private static boolean findActivityContext = false;
    private static boolean findServiceActivity = true;
    private static boolean findServiceContext = false;
    /**
     * The to flags switch the sends to the app's own three classes; all start false, so the TO_
     * markers in an action name change nothing unless one of these values changes.
     */
    private static boolean toReceiverActivity = false;
    private static boolean toReceiverContext = false;
    private static boolean toActivityActivity = false;
    private static boolean toActivityContext = false;
    private static boolean toServiceActivity = false;
    private static boolean toServiceContext = false;

    /** Send a broadcast action from an Activity to some listeners
     *
     * @param proc		name of processus, for traceability
     * @param activity	source activity
     * @param action	action to proceed
     */
    public static void sendActionA(String proc, Activity activity, String action) {
        String packageName = null;
        String className = null;
        String serviceName = null;
        String activityName = null;
        Intent intent = null;
        PackageManager packageManager = null;

        // Counts only sends that returned without throwing, leaving out the looked-up activities
        // and services, which no broadcast reaches. A target that throws does not count, so the
        // implicit fallback still runs if every send failed.
        int count = 0;

        // The proc argument only labels this log line; it has no effect on routing.
        Logger.debug(TAG, "sendActionA Activity from " + proc + " : " + action);

        // The package comes from the calling activity and the three class names are the app's own,
        // so the targeted sends below resolve only inside the caller's package.
        packageName = activity.getPackageName();
        className = MediaBroadcastReceiver.class.getName();
        serviceName = MediaPlayerService.class.getName();
        activityName = MediaPlayerActivity.class.getName();

        // Template for the receiver lookup; it has no package or component, so receivers declared
        // by other apps can match as well.
        intent = new Intent(action);
        packageManager = activity.getPackageManager();

        // queryBroadcastReceivers returns receivers declared in manifests; receivers registered at
        // runtime are not listed and are reached only by the implicit fallback at the end.
        if (BroadcastUtils.findReceiverActivity) {
            List<ResolveInfo> lReceiverList =
                    packageManager.queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);

            // One explicit send per match; an empty list sends nothing and leaves count at 0.
            for (ResolveInfo info : lReceiverList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionA : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                // A fresh Intent per target, so each send carries just that one component and
                // nothing left over from the previous target.
                intent = new Intent(action);
                intent.setComponent(cn);
                try {
                    activity.sendBroadcast(intent);
                    // Example: two matching receivers that both send without throwing leave count
                    // at 2, which skips the fallback.
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findActivityActivity) {
            // The query uses a fresh template Intent: the loop above reassigns intent to a
            // receiver's component, which would restrict the match to that component.
            List<ResolveInfo> lActivityList = packageManager.queryIntentActivities(new Intent(action), PackageManager.MATCH_ALL);

            // Matched activities are reached with sendBroadcast, not startActivity, and an
            // explicit broadcast reaches no activity or service, so these sends and the service
            // sends below are not counted: the plain broadcast still reaches their receivers.
            for (ResolveInfo info : lActivityList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionA : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                intent = new Intent(action);
                intent.setComponent(cn);
                try {
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        // The service lookup also queries with a fresh template and sends through a local Intent
        // i, leaving intent as the last receiver loop set it.
        if (BroadcastUtils.findServiceActivity) {
            List<ResolveInfo> lServiceList = packageManager.queryIntentServices(new Intent(action), PackageManager.MATCH_ALL);

            for (ResolveInfo info : lServiceList) {
                // service results carry serviceInfo, not activityInfo
                ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                Logger.debug(TAG, "sendActionA : " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                Intent i = new Intent(action);
                i.setComponent(cn);
                try {
                    activity.sendBroadcast(i);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        // Runs only when toReceiverActivity is set and the action names the receiver or all
        // components: for example, "PLAY_TO_ALL" passes this check and the two below, while "PLAY"
        // passes none.
        if (BroadcastUtils.toReceiverActivity && (action.contains(TO_RECEIVER) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, className);
            Logger.debug(TAG, "sendActionA > " + packageName + "/" + className);

            intent = new Intent(action);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        // Same pattern, targeting the app's own MediaPlayerService class; the send is still a
        // broadcast.
        if (BroadcastUtils.toServiceActivity && (action.contains(TO_SERVICE) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, serviceName);
            Logger.debug(TAG, "sendActionA > " + packageName + "/" + serviceName);

            intent = new Intent(action);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        // Same pattern, targeting the app's own MediaPlayerActivity class, again by broadcast.
        if (BroadcastUtils.toActivityActivity && (action.contains(TO_ACTIVITY) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, activityName);
            Logger.debug(TAG, "sendActionA > " + packageName + "/" + activityName);

            intent = new Intent(action);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        // Fallback: for example, with no matching manifest receivers and every to flag false,
        // count stays 0 and this is the only send. Once any counted send has succeeded, this step
        // is skipped.
        if (count == 0) {

            Logger.debug(TAG, "sendActionA Direct");
            // Unlike the targeted sends, this call has no try, so an exception from sendBroadcast
            // reaches the caller.
            activity.sendBroadcast(new Intent(action));
        }
    }

    /** Send a broadcast action from a Context to some listeners
     *
     * @param proc		name of processus, for traceability
     * @param context	source Context
     * @param action	action to proceed
     */
    public static void sendActionC(String proc, Context context, String action) {
        String packageName = null;
        String className = null;
        String serviceName = null;
        String activityName = null;
        Intent intent = null;
        PackageManager packageManager = null;

        // Counts every send that returns, including those to looked-up activities and services, so
        // here a match there also suppresses the fallback.
        int count = 0;

        Logger.debug(TAG, "sendActionC from " + proc + " : " + action);
        // Only logs: an Activity passed in takes the same path as any other Context.
        if (context instanceof Activity) {
            Logger.debug(TAG, "sendActionC context is an Activity");
        }

        // Package and class names are resolved as in sendActionA, but from the Context.
        packageName = context.getPackageName();
        className = MediaBroadcastReceiver.class.getName();
        serviceName = MediaPlayerService.class.getName();
        activityName = MediaPlayerActivity.class.getName();

        // This Intent is the lookup template; later steps reassign it or retarget it in place.
        intent = new Intent(action);
        packageManager = context.getPackageManager();

        // Off by default like every Context flag, so no lookup or targeted send in this method
        // runs with the shown values.
        if (BroadcastUtils.findReceiverContext) {
            List<ResolveInfo> lReceiverList =
                    packageManager.queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);

            // Each matching receiver gets its own explicit Intent, counted when the send returns.
            for (ResolveInfo info : lReceiverList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionC : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                intent = new Intent(action);
                intent.setComponent(cn);
                try {
                    context.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findActivityContext) {
            List<ResolveInfo> lActivityList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);

            // Looked-up activities are sent to by broadcast, and here each successful send counts.
            for (ResolveInfo info : lActivityList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionC : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                intent = new Intent(action);
                intent.setComponent(cn);
                try {
                    context.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findServiceContext) {
            List<ResolveInfo> lServiceList = packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL);

            // Looked-up services are reached the same way and counted too.
            for (ResolveInfo info : lServiceList) {
                // service results carry serviceInfo, not activityInfo
                ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                Logger.debug(TAG, "sendActionC : " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                intent = new Intent(action);
                intent.setComponent(cn);
                try {
                    context.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        // The marker check works as in sendActionA: the action must contain TO_RECEIVER or TO_ALL.
        if (BroadcastUtils.toReceiverContext && (action.contains(TO_RECEIVER) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, className);
            Logger.debug(TAG, "sendActionC > " + packageName + "/" + className);

            // setComponent replaces whatever component an earlier step left on the shared intent,
            // so this send reaches only the class named here.
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toServiceContext && (action.contains(TO_SERVICE) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, serviceName);
            Logger.debug(TAG, "sendActionC > " + packageName + "/" + serviceName);

            // Retargets the same Intent object again, now at MediaPlayerService.
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toActivityContext && (action.contains(TO_ACTIVITY) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, activityName);
            Logger.debug(TAG, "sendActionC > " + packageName + "/" + activityName);

            // Last retarget of the shared intent, now at MediaPlayerActivity.
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }
        // With the shown flags count is always 0 here, so every call ends in this implicit
        // broadcast. It has no try, so a failure propagates to the caller.
        if (count == 0) {

            Logger.debug(TAG, "sendActionC Direct");
            context.sendBroadcast(new Intent(action));
        }
    }

    /** Same as sendActionA, but this version passes a position as an Intent extra.
     *  Used to send play seek requests.
     *
     * @param proc		name of processus, for traceability
     * @param activity	source activity
     * @param action	action to proceed
     * @param position	seek position to attach to the Intent
     */
    public static void sendActionAPosition(String proc, Activity activity, String action, int position) {
        String packageName = null;
        String className = null;	// BroadcastReceiver
        String serviceName = null;	// MediaPlayerService
        String activityName = null;	// MediaPlayerActivity
        Intent intent = null;
        PackageManager packageManager = null;

        // Counting follows sendActionA: looked-up activity and service sends below do not count.
        int count = 0;

        Logger.debug(TAG, "sendActionAPosition from " + proc + " : " + action + " - pos : " + position);

        packageName = activity.getPackageName();
        className = MediaBroadcastReceiver.class.getName();
        serviceName = MediaPlayerService.class.getName();
        activityName = MediaPlayerActivity.class.getName();

        // The extra goes on every Intent built in this method, the query template included; extras
        // play no part in how the PackageManager matches intents.
        intent = new Intent(action);
        intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
        packageManager = activity.getPackageManager();

        // Flag 0 instead of MATCH_ALL applies the PackageManager's default filtering to every
        // lookup in this method.
        if (BroadcastUtils.findReceiverActivity) {
            List<ResolveInfo> lReceiverList =
                    packageManager.queryBroadcastReceivers(intent, 0);

            for (ResolveInfo info : lReceiverList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionAPosition : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                // A new Intent starts without extras, so each per-target copy adds the position
                // again.
                intent = new Intent(action);
                intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                intent.setComponent(cn);
                try {
                    activity.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findActivityActivity) {
            // The lookup uses a fresh template without the extra, which matches the same
            // components because matching ignores extras.
            List<ResolveInfo> lActivityList = packageManager.queryIntentActivities(new Intent(action), 0);

            for (ResolveInfo info : lActivityList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionAPosition : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                intent = new Intent(action);
                intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                intent.setComponent(cn);
                try {
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findServiceActivity) {
            List<ResolveInfo> lServiceList = packageManager.queryIntentServices(new Intent(action), 0);

            for (ResolveInfo info : lServiceList) {
                // service results carry serviceInfo, not activityInfo
                ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                Logger.debug(TAG, "sendActionAPosition : " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                // A separate local Intent per service target, carrying the extra and the service's
                // component.
                Intent i = new Intent(action);
                i.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                i.setComponent(cn);
                try {
                    activity.sendBroadcast(i);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        // The targeted sends work as in sendActionA, each rebuilt with the position extra.
        if (BroadcastUtils.toReceiverActivity && (action.contains(TO_RECEIVER) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, className);
            Logger.debug(TAG, "sendActionAPosition > " + packageName + "/" + className);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toServiceActivity && (action.contains(TO_SERVICE) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, serviceName);
            Logger.debug(TAG, "sendActionAPosition > " + packageName + "/" + serviceName);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toActivityActivity && (action.contains(TO_ACTIVITY) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, activityName);
            Logger.debug(TAG, "sendActionAPosition > " + packageName + "/" + activityName);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                activity.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        // The fallback also carries the position, so a receiver reached implicitly reads the same
        // value: for example, position 15000 arrives under SEEKTO_POSITION either way.
        if (count == 0) {
            Logger.debug(TAG, "sendActionAPosition Direct");
            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            // No try here either, so a failure in this send reaches the caller.
            activity.sendBroadcast(intent);
        }
    }

    /** Similar to sendActionAPosition but pass a Context instead of an Activity
     *
     * @param proc		name of processus, for traceability
     * @param context	source Context
     * @param action	action to proceed
     * @param position	seek position to attach to the Intent
     */
    public static void sendActionCPosition(String proc, Context context, String action, int position) {
        String packageName = null;
        String className = null;	// BroadcastReceiver
        String serviceName = null;	// MediaPlayerService
        String activityName = null;	// MediaPlayerActivity
        Intent intent = null;
        PackageManager packageManager = null;

        // Counts as in sendActionC, activity and service sends included.
        int count = 0;

        Logger.debug(TAG, "sendActionCPosition from " + proc + " : " + action + " - pos : " + position);
        if (context instanceof Activity) {
            Logger.debug(TAG, "sendActionCPosition context is an Activity");
        }

        packageName = context.getPackageName();
        className = MediaBroadcastReceiver.class.getName();
        serviceName = MediaPlayerService.class.getName();
        activityName = MediaPlayerActivity.class.getName();

        // The template carries the extra; the lookups below query with whatever intent holds at
        // that point.
        intent = new Intent(action);
        intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
        packageManager = context.getPackageManager();

        // All Context flags are off, so with the shown values this method goes straight to the
        // fallback with the extra attached.
        if (BroadcastUtils.findReceiverContext) {
            List<ResolveInfo> lReceiverList =
                    packageManager.queryBroadcastReceivers(intent, 0);

            for (ResolveInfo info : lReceiverList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionCPosition : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                // Each receiver target gets a fresh Intent with the position and its own
                // component.
                intent = new Intent(action);
                intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                intent.setComponent(cn);
                try {
                    context.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findActivityContext) {
            List<ResolveInfo> lActivityList = packageManager.queryIntentActivities(intent, 0);

            for (ResolveInfo info : lActivityList) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                Logger.debug(TAG, "sendActionCPosition : " + info.activityInfo.packageName + "/" + info.activityInfo.name);
                // Activity targets are rebuilt the same way, and each successful send counts.
                intent = new Intent(action);
                intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                intent.setComponent(cn);
                try {
                    context.sendBroadcast(intent);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        if (BroadcastUtils.findServiceContext) {
            List<ResolveInfo> lServiceList = packageManager.queryIntentServices(intent, 0);

            for (ResolveInfo info : lServiceList) {
                // service results carry serviceInfo, not activityInfo
                ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                Logger.debug(TAG, "sendActionCPosition : " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                // Service targets use a local Intent i, so intent itself is left unchanged.
                Intent i = new Intent(action);
                i.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
                i.setComponent(cn);
                try {
                    context.sendBroadcast(i);
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
        }

        // Unlike sendActionC, each targeted send here builds a new Intent and adds the extra again
        // rather than retargeting a shared one.
        if (BroadcastUtils.toReceiverContext && (action.contains(TO_RECEIVER) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, className);
            Logger.debug(TAG, "sendActionCPosition > " + packageName + "/" + className);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toServiceContext && (action.contains(TO_SERVICE) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, serviceName);
            Logger.debug(TAG, "sendActionCPosition > " + packageName + "/" + serviceName);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        if (BroadcastUtils.toActivityContext && (action.contains(TO_ACTIVITY) || action.contains(TO_ALL))) {
            ComponentName cn = new ComponentName(packageName, activityName);
            Logger.debug(TAG, "sendActionCPosition > " + packageName + "/" + activityName);

            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            intent.setComponent(cn);
            try {
                context.sendBroadcast(intent);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "Exception", e);
            }
        }

        // Fallback with the position extra, sent without a try.
        if (count == 0) {
            Logger.debug(TAG, "sendActionCPosition Direct");
            intent = new Intent(action);
            intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
            context.sendBroadcast(intent);
        }
    }

    /** Send an action to the application's MediaBroadcastReceiver.
     *
     * @param proc		name of processus, for traceability
     * @param context	source Context
     * @param action	action to send
     */
    public static void sendActionToReceiver(String proc, Context context, String action) {

        Logger.debug(TAG, "sendActionToReceiver from " + proc + " : " + action);

        // A single explicit broadcast to the app's own receiver: no lookups, flags, counting or
        // fallback. If the send throws, the error is logged and nothing else is tried.
        String packageName = context.getPackageName();
        String className = MediaBroadcastReceiver.class.getName();
        ComponentName cn = new ComponentName(packageName, className);

        Intent intent = new Intent(action);
        intent.setComponent(cn);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error(TAG, "Exception", e);
        }
    }

    /** Send an action to the application's MediaBroadcastReceiver with a seek position.
     *
     * @param proc		name of processus, for traceability
     * @param context	source Context
     * @param action	action to send
     * @param position	seek position to attach to the Intent
     */
    public static void sendActionToReceiver(String proc, Context context, String action, int position) {

        Logger.debug(TAG, "sendActionToReceiver from " + proc + " : " + action + " - pos : " + position);

        // Same as the overload above, plus the seek extra; setting the component before or after
        // the extra gives the same Intent.
        String packageName = context.getPackageName();
        String className = MediaBroadcastReceiver.class.getName();
        ComponentName cn = new ComponentName(packageName, className);

        Intent intent = new Intent(action);
        intent.setComponent(cn);
        intent.putExtra(MediaBroadcastReceiver.SEEKTO_POSITION, position);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error(TAG, "Exception", e);
        }
    }
}
