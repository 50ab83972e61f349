/*
 * Runs a runtime-permission check as a step machine: handleAction is called repeatedly with one
 * state bundle and picks its step from whichever result key that bundle holds. With no result key
 * it starts PermissionsLoader, which reads the stored never-ask list from the default shared
 * preferences, drops entries that are now granted and returns the denied permissions split into
 * requestable and never-ask lists. Later steps ask the system for permissions, update and save the
 * never-ask list, and show PermissionsAlertDialog in its explain or rationale mode. handleAction
 * returns false while a step is pending and true when nothing is left to do; it throws when the
 * dialog ends with a non-OK result.
 */
package com.galnevik.internal.baseui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Only static members are used from outside; the private constructor prevents instances, and the
 * nested loader and dialog share the never-ask preference key with the outer methods.
 */
@Keep @KeepPublicProtectedClassMembers
public final class PermissionsManager extends PreferencesManager {
    private static final String TAG = PermissionsManager.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Key under which the requested permission array travels in scheduler arguments, loader
     * options and the step state bundle.
     */
    private static final String BUNDLE_PERMISSIONS = "permissions";
    /**
     * Keys of the loader result: permissions the system dialog may still ask for, and the
     * never-ask list after pruning.
     */
    private static final String BUNDLE_OPENED_PERMISSIONS = "opened_permissions";
    private static final String BUNDLE_CLOSED_PERMISSIONS = "closed_permissions";
    /**
     * State keys kept across steps: the never-ask list, parked between the request and its result,
     * and a flag set when the explain dialog's retry button was pressed.
     */
    private static final String STATE_CLOSED_PERMISSIONS  = "never_ask_permissions";
    private static final String STATE_SECOND_ATTEMPT = "second_attempt";

    private PermissionsManager() {
    }

    public static Bundle attachPermissionsArgument(String[] permissions) {
        return attachPermissionsArgument(null, permissions);
    }
    /**
     * A null args gets a fresh bundle, so callers can either add the permissions to existing
     * fragment arguments or start from nothing; hasPermissions reads the same key.
     */
    public static Bundle attachPermissionsArgument(Bundle args, String[] permissions){
        if (args == null){
            args = new Bundle();
        }
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);
        return args;
    }

    public static boolean hasPermissions(@NonNull Bundle args, @NonNull String [] permissions){
        return Objects.equals(args.getStringArray(BUNDLE_PERMISSIONS), permissions);
    }

    /**
     * The bundle has the same layout that handleAction later reads from its "arguments" entry, and
     * requestId is the id that every later step reuses.
     */
    public static void checkPermissions(AsyncScheduler asyncScheduler, int requestId, String[] permissions) {
        Bundle args = new Bundle();
        args.putStringArray(BUNDLE_PERMISSIONS, permissions);
        asyncScheduler.run(requestId, args);
    }

    /**
     * The same state bundle must be passed on every call, since it carries the parked never-ask
     * list and the second-attempt flag between steps. requestId is reused for the loader, the
     * permission request and the dialog, so each result comes back to the same step machine.
     */
    public static boolean handleAction(FragmentActivity activity,
                                       Fragment fragment,
                                       int requestId, int actionId,
                                       Bundle state,
                                       DisposableLoaders disposableLoaders)
            throws AsyncScheduler.AsyncSchedulerException{

        // Copying the permissions into state itself lets the next read and every later step find
        // them even when the call carries only a result key.
        if (state.containsKey("arguments")){
            //save arguments
            state.putStringArray(BUNDLE_PERMISSIONS, state.getBundle("arguments").getStringArray(BUNDLE_PERMISSIONS));
        }

        String[] permissions = state.getStringArray(BUNDLE_PERMISSIONS);

        if (state.containsKey("on_loader_result")) {
            //loader finished
            Bundle result = state.getBundle("on_loader_result");
            // The loader's own bundle is nested one level deeper, under "result_data".
            result = result.getBundle("result_data");
            ArrayList<String> openedPermissions = result.getStringArrayList(BUNDLE_OPENED_PERMISSIONS);
            ArrayList<String> closedPermissions = result.getStringArrayList(BUNDLE_CLOSED_PERMISSIONS);

            // Requestable permissions take priority; the never-ask list is parked in state because
            // the permissions-result step needs it as both input and output.
            if (!openedPermissions.isEmpty()){
                //if some permissions can be requested
                state.putStringArrayList(STATE_CLOSED_PERMISSIONS, closedPermissions);
                Utils.requestPermissions(activity, fragment, openedPermissions.toArray(new String[openedPermissions.size()]), requestId);
                return false;
            } else if (!closedPermissions.isEmpty()) {
                //if some permissions were refused permanently
                Bundle alertArgs = new Bundle();
                // The rationale dialog gets the whole requested list rather than just the closed
                // ones and checks each again itself, so anything granted in the meantime drops out
                // of its message.
                alertArgs.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions)));
                PermissionsAlertDialog alert = new PermissionsAlertDialog();
                alert.setArguments(alertArgs);
                alert.setRequestId(requestId);
                alert.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), PermissionsAlertDialog.RATIONALE);
                return false;
            }
        } else if (state.containsKey("on_permissions_result")){
            //request permissions finished
            Bundle result = state.getBundle("on_permissions_result");
            // The two arrays are parallel: resultGrant[i] is the outcome for resultPermissions[i].
            String[] resultPermissions =  result.getStringArray("result_permissions");
            int[] resultGrant = result.getIntArray("result_grant");
            ArrayList<String> closedPermissions = state.getStringArrayList(STATE_CLOSED_PERMISSIONS);

            // A permission that was denied and for which the system no longer offers a rationale
            // is treated as a permanent refusal and added to the never-ask list.
            boolean neverAskAdded = updateNeverAskPermissions(activity, fragment, closedPermissions, resultPermissions, resultGrant);

            //collect denied permissions, granted ones leave the never-ask list
            ArrayList<String> allDeniedPermissions = new ArrayList<>();
            ArrayList<String> mustExplainPermissions = new ArrayList<>();
            Context context = Utils.getContext(activity, fragment);
            // Rechecks every requested permission, not only those in the result. Example:
            // requested CAMERA and RECORD_AUDIO, CAMERA denied and already in the never-ask list,
            // RECORD_AUDIO granted but still listed; the result is allDenied [CAMERA] and
            // mustExplain [], RECORD_AUDIO is removed and true is returned.
            boolean neverAskRemoved = getDeniedPermissions(context, closedPermissions, permissions, allDeniedPermissions, mustExplainPermissions);

            if (neverAskAdded || neverAskRemoved){
                // The list is written only when it changed; the HashSet merges any repeated
                // entries that the ArrayList collected.
                PreferencesManager.getDefaultSharedPreferences(context).edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(closedPermissions)).apply();
            }

            if (!allDeniedPermissions.isEmpty()) {
                //not enough permissions
                boolean secondAttempt = state.getBoolean(STATE_SECOND_ATTEMPT, false);
                state.remove(STATE_SECOND_ATTEMPT);

                String dialogAction;
                Bundle args;
                PermissionsAlertDialog alert = new PermissionsAlertDialog();
                args = new Bundle();
                alert.setArguments(args);
                alert.setRequestId(requestId);
                // Example: on a first denial of CAMERA, when the system can still ask again,
                // mustExplain is [CAMERA] and the explain dialog is shown; if CAMERA is in the
                // never-ask list, mustExplain is empty and the rationale dialog is shown instead.
                if (secondAttempt || mustExplainPermissions.isEmpty()){
                    dialogAction = PermissionsAlertDialog.RATIONALE;
                    state.remove(STATE_CLOSED_PERMISSIONS);
                    args.putStringArrayList(PermissionsAlertDialog.ARG_BLOCKED_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
                } else {
                    dialogAction = PermissionsAlertDialog.EXPLAIN;
                    // Puts back the list as pruned and extended above, ready for the result of the
                    // retry.
                    state.putStringArrayList(STATE_CLOSED_PERMISSIONS, closedPermissions);
                    args.putStringArrayList(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS, mustExplainPermissions);
                }

                alert.showAllowingStateLoss(Utils.getFragmentManager(activity, fragment), dialogAction);
                return false;
            }
        } else if(state.containsKey("on_dialog_result")) {
            //permission dialog finished
            Bundle result = state.getBundle("on_dialog_result");
            // A missing code defaults to -1, which is handled like any other non-OK result.
            int resultCode = result.getInt("result_code", -1);

            if (resultCode != BaseAlert.ALERT_RESULT_OK) {
                //fail, no other way
                throw new AsyncScheduler.AsyncSchedulerException(actionId, state);
            }
            Bundle data = result.getBundle("result_data");
            // In this file only the explain dialog's retry button exits with data; it carries the
            // permissions to request again, and the flag marks this round as the second attempt.
            if (data != null) {
                state.putBoolean(STATE_SECOND_ATTEMPT, true);
                Utils.requestPermissions(activity, fragment, data.getStringArray(PermissionsAlertDialog.ARG_DENIED_PERMISSIONS), requestId);
                return false;
            }
        } else {
            // First call with no result key: start the loader. With a null disposableLoaders
            // nothing starts, but false is still returned.
            load(disposableLoaders, requestId, permissions);
            return false;
        }
        // Reached when the loader found nothing denied, when every requested permission is granted
        // after a request, or when the dialog ended OK without result_data.
        return true;
    }

    private static void load(DisposableLoaders disposableLoaders, int id, String[] permissions) {
        Bundle options = new Bundle();
        options.putStringArray(BUNDLE_PERMISSIONS, permissions);
        if (disposableLoaders != null)
            disposableLoaders.load(id, PermissionsLoader.class, options);
    }

    /**
     * Requires the two arrays to be of equal length, since grant results are read by the
     * permission's index. ArrayList.add returns true on every call, so the result is true whenever
     * at least one permanently refused permission was found, even if it was already listed.
     */
    private static boolean updateNeverAskPermissions(FragmentActivity activity, Fragment fragment,
                                            ArrayList<String> neverAskSet,
                                            String[] permissionsRequested, int[] permissionsGrantResults){
        boolean result = false;
        for (int i=0; i< permissionsRequested.length; i++){
            String permission = permissionsRequested[i];
            // any permission refused
            if (permissionsGrantResults[i] == PackageManager.PERMISSION_DENIED
                    && !Utils.shouldShowRequestPermissionRationale(activity, fragment, permission)){
                //if refused permanently
                boolean d = neverAskSet.add(permission);
                if (!result)
                    result = d;
            }
        }

        return result;
    }

    /**
     * check all required permissions in one loop, granted ones are removed from neverAskPermissions
     * @param mustRequestPermissions receives every denied permission, skipped if null
     * @param mustExplainPermissions receives denied permissions not in neverAskPermissions, skipped if null
     * @return true, if neverAskPermissions changed
     */
    private static boolean getDeniedPermissions(Context context, ArrayList<String> neverAskPermissions, String[] requiredPermissions,
                                                        ArrayList<String> mustRequestPermissions,
                                                        ArrayList<String> mustExplainPermissions){
        boolean result = false;

        // Example: neverAsk [CAMERA], required [CAMERA, SMS], both denied: mustRequest gets both
        // and mustExplain gets only SMS; nothing is removed, so false is returned.
        for (String p : requiredPermissions){
            if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_DENIED){
                if (mustRequestPermissions != null)
                    mustRequestPermissions.add(p);

                // neverAskPermissions is read in this branch and written in the other, so it must
                // not be null.
                if (mustExplainPermissions != null && !neverAskPermissions.contains(p))
                    mustExplainPermissions.add(p);
            } else {
                //granted permission leaves the never-ask list
                boolean d = neverAskPermissions.remove(p);
                if (!result)
                    result = d;
            }
        }

        return result;
    }

    /**
     * Reads only the never-ask preference through the parent loader, then sorts the requested
     * permissions against it and saves the pruned list; handleAction receives the result under
     * "result_data".
     */
    @Keep @KeepPublicProtectedClassMembers
    static final class PermissionsLoader extends PreferencesLoader {
        public PermissionsLoader(Context context, Bundle args) {
            super(context, args);
        }
        private static final String PREF_DONT_ASK_PERMISSIONS   = "dont_ask_permissions";
        @Override
        protected final Bundle loadInBackground(Bundle args) {

            Bundle task = new Bundle();
            // No file name is given, so the parent reads the default preferences file that
            // getDefaultSharedPreferences resolves.
            task.putStringArray(PreferencesLoader.BUNDLE_KEYS, new String[] { PREF_DONT_ASK_PERMISSIONS });
            Bundle result = super.loadInBackground(task);

            String[] closedPermissionsInBundle = result.getStringArray(PREF_DONT_ASK_PERMISSIONS);

            ArrayList<String> closedPermissions = new ArrayList<>();
            boolean dontAskListNotEdited = false;
            // A missing array means the parent found no HashSet value under the key; the flag
            // makes the list be written out, so that the key exists afterwards.
            if (closedPermissionsInBundle == null){
                dontAskListNotEdited = true;
            } else {
                closedPermissions.addAll(Arrays.asList(closedPermissionsInBundle));
            }

            String[] permissions = args.getStringArray(BUNDLE_PERMISSIONS);
            ArrayList<String> openPermissions = new ArrayList<>();

            // Only the explain list is filled: denied permissions that are not in the never-ask
            // list become the requestable list, and granted ones leave the never-ask list.
            boolean d = getDeniedPermissions(getContext(), closedPermissions, permissions, null, openPermissions);

            if (d || dontAskListNotEdited)
                PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putStringSet(PREF_DONT_ASK_PERMISSIONS, new HashSet<>(closedPermissions)).apply();

            result = new Bundle();
            result.putStringArrayList(BUNDLE_CLOSED_PERMISSIONS, closedPermissions);
            result.putStringArrayList(BUNDLE_OPENED_PERMISSIONS, openPermissions);
            return result;
        }
    }

    /**
     * Shows the permission dialog in one of two modes, chosen by the fragment tag. Explain lists
     * the denied permission groups and offers to accept the denial or retry. Rationale lists the
     * groups that are still denied, offers the app settings screen or exit, and rebuilds its
     * message when the user comes back from settings.
     */
    @Keep @KeepPublicProtectedClassMembers
    public final static class PermissionsAlertDialog extends BaseAlert {
        /**
         * Denied permissions for explain mode; the retry button returns them to handleAction.
         */
        private ArrayList<String> mDeniedPermissions = null;
        /**
         * Permissions to recheck in rationale mode; each recheck drops the ones already granted.
         */
        private String[] mBlockedPermissions = null;
        private PackageManager mPackageManager = null;
        private SharedPreferences mSharedPreferences = null;
        /**
         * Kept so onShow can attach it straight to the settings button.
         */
        private BaseAlert.DialogListener mDialogListener = null;
        /**
         * Null when no blocked permission is still denied, which invalidateRationalMessage treats
         * as done.
         */
        private String mRationalMessage = null;

        private final static String EXPLAIN = "explain";
        private final static String RATIONALE = "rationale";
        /**
         * Used both as the explain dialog's argument key and as the key of the retry's result data
         * that handleAction reads.
         */
        private static final String ARG_DENIED_PERMISSIONS = "just_denied_permissions";
        private static final String ARG_BLOCKED_PERMISSIONS = "blocked_permissions";

        public final void setRequestId(int requestId){
            super.withRequestId(requestId);
        }

        @Override
        protected void onCreate(Context context, Bundle arguments, Bundle state, String action) {
            super.onCreate(context, arguments, state, action);
            mPackageManager = context.getPackageManager();
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (arguments != null){
                switch (getTag()) {
                    case EXPLAIN:
                        mDeniedPermissions = arguments.getStringArrayList(ARG_DENIED_PERMISSIONS);
                        break;
                    case RATIONALE:
                        ArrayList<String> list = arguments.getStringArrayList(ARG_BLOCKED_PERMISSIONS);
                        if (list != null) {
                            mBlockedPermissions = list.toArray(new String[list.size()]);
                        }
                        // The message is built here, before onCreateDialog, so the dialog can be
                        // created with it already in place.
                        updateRationalMessage();
                        break;
                    default:
                        whatTheDialog(getTag());
                        break;
                }
            }
        }

        /**
         * Joins group labels into an HTML sentence. Example with labels A, B and C: "A, " and then
         * "B, " are appended; at C, which is last, the trailing ", " is deleted and " and " is
         * added, giving "A, B and C."; a single label gives "A.".
         */
        private void updateRationalMessage(){
            Set<Integer> deniedLabels = getDeniedGroups();
            if (deniedLabels.isEmpty()){
                mRationalMessage = null;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.change_permissions)).append("<br />");
                sb.append(getString(R.string.give_access_to,
                        "<i>" + getString(getContext().getApplicationInfo().labelRes) + "</i>")).append(" ");
                boolean last = false;
                boolean first = true;
                for (Iterator<Integer> it = deniedLabels.iterator(); it.hasNext(); ){
                    String iPermissionLabel = getString(it.next());
                    // The iterator removes each entry once it has been read, so the set is empty
                    // when the loop ends.
                    it.remove();
                    last = !it.hasNext();
                    if (last && !first){
                        sb.delete(sb.length() - 2, sb.length()).append(" and ");
                    }
                    sb.append("<b><i>").append(iPermissionLabel).append("</i></b>").append(last ? "." : ", ");
                    first = false;
                }
                mRationalMessage = sb.toString();
                sb.setLength(0);
            }
            invalidateRationalMessage();
        }

        /**
         * Acts only while the dialog is shown. An empty message means every blocked permission is
         * now granted, so the dialog exits positively with no data, which ends handleAction's
         * dialog step with true.
         */
        private void invalidateRationalMessage(){
            if (getDialog() != null && getDialog().isShowing()){
                if (TextUtils.isEmpty(mRationalMessage)) {
                    exitPositive();
                    dismissAllowingStateLoss();
                } else {
                    TextView tv = (TextView) getDialog().findViewById(android.R.id.message);
                    tv.setText(Utils.fromHtmlCompat(mRationalMessage));
                }
            }
        }

        /**
         * check all blocked permissions, update preference 'dont_ask_permissions' and return the group labels of denied permissions
         * @return cannot be null
         */
        private Set<Integer> getDeniedGroups(){
            Set<Integer> deniedGroups = new HashSet<>();
            // PreferenceManager's default file is the package name plus "_preferences" in private
            // mode, the same file that PreferencesManager.getDefaultSharedPreferences opens when
            // given no name.
            ArrayList<String> neverAskPermissions = new ArrayList<>(mSharedPreferences.getStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<String>()));

            ArrayList<String> deniedPermissions = new ArrayList<>();
            // Only the full denied list is wanted here; the explain list is passed as null and
            // skipped.
            boolean d = PermissionsManager.getDeniedPermissions(getContext(), neverAskPermissions, mBlockedPermissions, deniedPermissions, null);
            // Writes the list when the key did not exist yet or when granted permissions were
            // pruned from it.
            if (!mSharedPreferences.contains(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS) || d){
                    mSharedPreferences.edit().putStringSet(PermissionsLoader.PREF_DONT_ASK_PERMISSIONS, new HashSet<>(neverAskPermissions)).apply();
            }

            for (String p : deniedPermissions){
                try {
                    // Maps each permission to its group's label resource; several permissions in
                    // one group give a single entry, and names the package manager does not know
                    // are skipped.
                    int groupLabel = mPackageManager.getPermissionGroupInfo(mPackageManager.getPermissionInfo(p, PackageManager.GET_META_DATA).group, PackageManager.GET_META_DATA).labelRes;
                    deniedGroups.add(groupLabel);
                } catch (PackageManager.NameNotFoundException e) {
                    //nothing
                }
            }

            return deniedGroups;
        }

        /**
         * Builds the explain message with the same list join as updateRationalMessage, followed by
         * a fixed closing line in italics.
         */
        private String permissionsToMessage(ArrayList<String> permissions){
            HashSet<Integer> deniedLabels = permissionsToGroups(permissions, mPackageManager);
            StringBuilder sb = new StringBuilder();
            sb.append("These permissions will be denied:").append(" ");
            boolean last = false;
            boolean first = true;
            for (Iterator<Integer> it = deniedLabels.iterator(); it.hasNext(); ){
                String iPermissionLabel = getString(it.next());
                it.remove();
                last = !it.hasNext();
                if (last && !first){
                    sb.delete(sb.length() - 2, sb.length()).append(" and ");
                }
                sb.append("<b><i>").append(iPermissionLabel).append("</i></b>").append(last ? "." : ", ");
                first = false;
            }
            sb.append("<br /><i>");
            sb.append("This is a critical for correct work of app.");
            sb.append("</i>");
            String result = sb.toString();
            sb.setLength(0);
            return result;
        }

        @Override
        protected AlertDialog.Builder onCreateDialog(AlertDialog.Builder ad, BaseAlert.DialogListener dialogListener, LayoutInflater layoutInflater, String action) {
            mDialogListener = dialogListener;
            ad = super.onCreateDialog(ad, dialogListener, layoutInflater, action);
            switch (getTag()){
                // In explain mode "yes" means accepting the denial and "retry" asks again; onClick
                // maps these to a negative and a positive exit.
                case EXPLAIN:

                    ad.setTitle("Are you sure?")
                        .setMessage(Utils.fromHtmlCompat(permissionsToMessage(mDeniedPermissions)))
                        .setPositiveButton(android.R.string.yes, dialogListener)
                        .setNeutralButton(R.string.retry, dialogListener);
                    break;
                case RATIONALE:
                    ad.setTitle(R.string.grant_access)
                            .setNeutralButton(R.string.settings, dialogListener)
                            .setNegativeButton(R.string.exit, dialogListener);
                    // Without a denied permission the dialog is built without a message, and
                    // invalidateRationalMessage closes it once it is shown.
                    if (!TextUtils.isEmpty(mRationalMessage))
                        ad.setMessage(Utils.fromHtmlCompat(mRationalMessage));
                    break;
                default:
                    whatTheDialog(getTag());
                    break;
            }
            return ad;
        }

        @Override
        final protected void onShow() {
            super.onShow();

            if (TextUtils.equals(getTag(), RATIONALE)) {
                // Setting the listener directly on the button replaces AlertDialog's
                // dismiss-on-click, so the dialog stays open while the settings screen is shown
                // and can refresh when the user returns.
                Button applySettings = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
                applySettings.setOnClickListener(mDialogListener);
                invalidateRationalMessage();
            }
        }

        @Override
        final public void onDestroy() {
            // The listener is dropped with the fragment so the dialog holds no reference to it
            // after it is destroyed.
            mDialogListener = null;
            super.onDestroy();
        }

        @Override
        final public void onActivityResult(int requestCode, int resultCode, Intent data){
            super.onActivityResult(requestCode, resultCode, data);

            // Coming back from the settings screen may have changed grants, so the message is
            // rebuilt and the dialog closes if nothing is still denied.
            if (TextUtils.equals(getTag(), RATIONALE)){
                updateRationalMessage();
            }
        }

        @Override
        protected void onClick(int which, String action) {
            super.onClick(which, action);

            switch (getTag()){
                case EXPLAIN:
                    switch (which){
                        case Dialog.BUTTON_NEUTRAL:
                            //now second attempt
                            Bundle data = new Bundle();
                            // The retry data carries the denied list as an array; handleAction
                            // requests exactly these again and sets the second-attempt flag.
                            data.putStringArray(ARG_DENIED_PERMISSIONS, mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]));
                            exitPositive(data);
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // Accepting the denial exits negatively, which makes handleAction
                            // throw.
                            exitNegative();
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }
                    break;
                case RATIONALE:
                    switch (which){
                        case Dialog.BUTTON_NEGATIVE:
                            exitNegative();
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // The request code for the settings screen comes from the "request_id"
                            // argument when present and is 0 otherwise.
                            int rc = 0;
                            if (getArguments().containsKey("request_id"))
                                rc = getArguments().getInt("request_id");
                            Utils.showStandardApplicationSettings(null, this, rc);
                            break;
                        default:
                            whatTheButton(which);
                            break;
                    }
                    break;
                default:
                    whatTheDialog(getTag());
                    break;
            }
        }

        /**
         * Same lookup as getDeniedGroups but with no preference update; unknown names are skipped,
         * and permissions that share a group give one label.
         */
        private static HashSet<Integer> permissionsToGroups(ArrayList<String> permissions, PackageManager packageManager){
            HashSet<Integer> deniedLabels = new HashSet<>();
            for (String permission : permissions){
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    deniedLabels.add(groupInfo.labelRes);
                } catch (PackageManager.NameNotFoundException e) {
                    //ignore
                }
            }
            return deniedLabels;
        }
    }
}
