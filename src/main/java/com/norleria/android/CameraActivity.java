/*
 * Hosts a single camera fragment that fills the content view and passes a non-empty text response
 * back to the activity. On the first post-create the activity builds MainFragment and places it
 * into android.R.id.content. The same instance is saved into and restored from the instance-state
 * bundle through the support fragment manager, so a recreated activity reuses it instead of adding
 * a second one. The fragment registers one init sequence tied to its permissions action, and when
 * that sequence completes it moves to the camera-allowed step. A response given to the fragment
 * shows a short toast when empty, or goes to onReceive, which pops the back stack.
 */
package com.norleria.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.BaseFragment;
import com.galnevik.internal.baseui.DisposableLoaders;

public final class CameraActivity extends BaseAppCompatActivity{


    private static final String TAG = "CameraActivity";
    /**
     * Static so the framework can recreate the fragment from saved state without an enclosing
     * activity instance.
     */
    public static final class MainFragment extends BaseFragment {

        static final String TAG = "MainFragment";

        @Override
        protected final int getLayoutId() {
            return R.layout.cam_layout;
        }

        @Override
        protected final void onSequenceCompleted(int id, Bundle data) {
            // Only the init camera sequence is handled here, and other ids go to the base
            // behaviour.
            switch (id){
                case INIT_CAMERA_SEQUENCE:
                    onCameraAllowed();
                    break;
                default:
                    super.onSequenceCompleted(id, data);
                    break;
            }
        }

        private void onCameraAllowed(){
        }

        private void onReceiveResponse(String resp){
            Log.d(TAG, "onReceiveResponse: "
            );
            // TextUtils.isEmpty is true for both null and "", so either one ends in the toast and
            // never reaches the activity.
            if(TextUtils.isEmpty(resp)){
                Log.d(TAG, "onReceiveResponse: " );
                Toast.makeText(getContext(), "Cant", Toast.LENGTH_SHORT).show();
            }else {
                CameraActivity activity = (CameraActivity) getActivity();
                // getActivity() is null once the fragment is detached, and then the response is
                // dropped.
                if(activity != null) activity.onReceive(resp);
            }
        }


        @Override
        protected final int getPermissionsActionId() {
            return PERMISSIONS;
        }

        @Override
        protected final void initSequences(AsyncScheduler.Builder builder) {
            builder.withSequence(INIT_CAMERA_SEQUENCE, PERMISSIONS);
        }

        @Override
        protected final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int id) {
            return super.getLoaderClassById(id);
        }

        @Override
        protected final void onCreate(Bundle arguments, Bundle savedState) {
            super.onCreate(arguments, savedState);
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
        }

        @Override
        protected final void onCreateWidgets(View rootView, View.OnClickListener listener) {
            super.onCreateWidgets(rootView, listener);
        }

        @Override
        protected final void onDestroyWidgets() {
            super.onDestroyWidgets();
        }

        @Override
        protected final void onClickWidget(int viewId) {
            super.onClickWidget(viewId);
        }

        @Override
        public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        protected final void onSaveState(Bundle saveOut) {
            super.onSaveState(saveOut);
        }

        /**
         * Both ids are 0: the sequence is keyed by INIT_CAMERA_SEQUENCE and linked to the
         * permissions action through PERMISSIONS.
         */
        private static final int INIT_CAMERA_SEQUENCE = 0;
        private static final int PERMISSIONS = 0;



    }

    private MainFragment mMainFragment = null;

    @Override
    protected final void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onRestoreInstanceState runs before onPostCreate, so after recreation the field already
        // holds the restored fragment and nothing new is added.
        if(mMainFragment == null){
            mMainFragment = new MainFragment();
            mMainFragment.replace(this, android.R.id.content);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Stores a reference to the fragment under its tag, so the fragment must already be added
        // to this manager when state is saved.
        getSupportFragmentManager().putFragment(outState, MainFragment.TAG, mMainFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMainFragment = (MainFragment) getSupportFragmentManager().getFragment(savedInstanceState, MainFragment.TAG);
    }

    final void onReceive(String response) {
        Log.d(TAG, "onReceive: ");
        getSupportFragmentManager().popBackStackImmediate();
    }
}
