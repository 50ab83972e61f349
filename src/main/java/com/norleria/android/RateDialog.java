/*
 * Shows a rating dialog and routes the chosen star count: four or five stars open the app's store
 * page with a thank-you toast, fewer open FeedbackActivity. A star can come from the RatingBar's
 * change listener, from a tagged star view clicked with this fragment as its listener, or from the
 * rate button, which uses the last star count chosen. Every route that acts marks "is_rated" in
 * shared preferences and logs the rating.
 */
package com.norleria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norleria.android.activities.FeedbackActivity;
import com.galnevik.internal.baseui.PermissionsManager;

public class RateDialog extends DialogFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener
{
    public static final String DEFAULT_PREF_NAME = "ratedialog_pref";
    /**
     * Last chosen star count; 0 means none has been chosen yet.
     */
    private int m_clickedStar = 0;

    private void openPlayMarket()
    {
        Intent intent =  new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
        startActivity(intent);
    }

    private void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores "is_rated" as true in the default preferences reached through PermissionsManager, so
     * other code can check whether the user has rated.
     */
    private void onRated() {
        PermissionsManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putBoolean("is_rated", true).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog_view, null);

        //ratebar
        RatingBar ratingBar = (RatingBar)v.findViewById(R.id.rating_bar);
        // Marks the app as rated when the finger lifts; returning false leaves the touch to the
        // RatingBar so the rating still changes.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                    onRated();
                return false;
            }
        });
        ratingBar.setOnRatingBarChangeListener(this);

        //ok button
        Button rateBtn = (Button)v.findViewById(R.id.ratedlg_rateBtn);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onRated();

                // Stars 1 to 3 open feedback; 0 or 4 and up open the store, with the toast only
                // when a star was chosen, e.g. 0 opens the store silently.
                if(m_clickedStar < 4 &&  m_clickedStar != 0){
                    Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                    startActivity(intent);
                }
                else {
                    openPlayMarket();
                    if (m_clickedStar != 0)
                        showToast(getResources().getString(R.string.collections_rate_confirm));
                }

                Constants.Analytics.logSocial((MyApplication) getActivity().getApplication(), "Rate", m_clickedStar);
                dismiss();
            }
        });

        //cancel button
        Button cancelBtn = (Button)v.findViewById(R.id.ratedlg_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dismiss(); }
        });

        //show dialog
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        // The clicked view's tag must be an Integer star count.
        m_clickedStar = (Integer) view.getTag();

        //FIREANALYTICS EVENT
        Bundle bundle = new Bundle();
        bundle.putString("STAR_COUNT", Integer.toString(m_clickedStar));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("RATE_DIALOG", bundle);
        //high rating: open the store and dismiss
        if(m_clickedStar >= 4){

            openPlayMarket();
            showToast(getResources().getString(R.string.collections_rate_confirm));

            Constants.Analytics.logSocial((MyApplication) getActivity().getApplication(), "Rate", m_clickedStar);
            dismiss();
        }

        //update star selection
        ViewGroup row = (ViewGroup) view.getParent();
        // Highlights every star up to the one chosen: clicking 3 selects tags 1 to 3 and clears 4
        // and 5; children without a tag are skipped.
        for (int itemPos = 0; itemPos < row.getChildCount(); itemPos++)
        {
            View star = row.getChildAt(itemPos);

            Integer tag = (Integer) star.getTag();
            if(tag == null)
                continue;

            if (tag <= m_clickedStar)
                star.setSelected(true);
            else star.setSelected(false);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // The float rating is cut down, so 3.5 counts as 3 and goes to feedback.
        m_clickedStar = (int)rating;

        Constants.Analytics.logSocial((MyApplication) getActivity().getApplication(), "Rate", m_clickedStar);

        if(m_clickedStar >= 4){
            openPlayMarket();
            showToast(getResources().getString(R.string.collections_rate_confirm));
        }
        else{
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            startActivity(intent);
        }

       dismiss();
        onRated();
    }
}
