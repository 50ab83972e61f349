/*
 * Shows a grid of one hundred hard-coded title and icon entries and lets the user open and close a
 * sharing dialog. onCreate inflates the layout and re-finds a dialog restored under the tag
 * "SharingDialogFragment". It makes a click on the root view show a new dialog and binds a
 * SimpleAdapter over the entries to a CustomGridView. The dialog field is shared by that lookup,
 * the click handler and onShareClicked. onShareClicked logs the clicked view's data tag and then
 * dismisses the dialog, so it needs a dialog to be held when it runs.
 */
package com.norleria.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

import com.norleria.android.R;
import com.norleria.android.fragments.SharingDialogFragment;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.widgets.CustomGridView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class is public and non-final, but its onCreate is final, so a subclass cannot replace the
 * setup below.
 */
public class CollectionsActivity extends BaseAppCompatActivity {
    /**
     * Holds the sharing dialog that is currently shown, if any. It stays null until onCreate finds
     * a restored dialog or the root view is clicked. onShareClicked resets it to null after
     * dismissing, so it is null again until the next click.
     */
    private SharingDialogFragment mSharingDialogFragment = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating fragment_collections must come before every findViewById below. Before it, the
        // lookups of R.id.root and the grid return null and the calls made on them throw
        // NullPointerException.
        setContentView(R.layout.fragment_collections);

        // A dialog restored after the activity was recreated is found again by its tag.
        mSharingDialogFragment = (SharingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("SharingDialogFragment");

        // The root view itself is the trigger, so a tap on it that no clickable child takes opens
        // the dialog.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new dialog and overwrites the field without dismissing an
                // earlier one, so after two clicks only the second dialog is referenced here.
                mSharingDialogFragment = new SharingDialogFragment();
                // The tag lets onCreate find the dialog again after the activity is recreated.
                mSharingDialogFragment.show(getSupportFragmentManager(), "SharingDialogFragment");
            }
        });

        // SimpleAdapter binds each map to one row of android.R.layout.activity_list_item. The
        // value under "title" goes to android.R.id.text1 and the value under "icon" goes to
        // android.R.id.icon, paired by index between the from and to arrays. Rows are inflated
        // with the application context rather than the activity. Because each icon value is an
        // Integer, SimpleAdapter calls setImageResource with it; a String there would be parsed as
        // a resource id or else used as a URI.
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                new ArrayList<HashMap<String, Object>>() {
                    {
                        // The outer braces and each inner pair are instance initializers of
                        // anonymous subclasses: the add calls run on the new ArrayList, and each
                        // put runs on its own new HashMap. Entries are appended in source order,
                        // so this first block fills positions 0 to 9 with titles 0ATTRIB through
                        // 9ATTRIB.
                        add(new HashMap<String, Object>() {
                            {
                                // Keys must match the from array given to the adapter exactly. A
                                // map without a "title" entry would show empty text, because
                                // SimpleAdapter binds a null value as an empty string.
                                put("title", "0ATTRIB");
                                // The icon is stored as a boxed Integer resource id, which
                                // SimpleAdapter detects and passes to setImageResource. Every
                                // entry uses the same launcher icon, so rows differ only in their
                                // title.
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 10 to 19 repeat the titles of the first block. Titles run in a
                        // cycle of ten, so the title at position p is (p mod 10) followed by
                        // ATTRIB; for example, position 13 gives 3ATTRIB.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 20 to 29. Duplicate titles stay as separate rows because the
                        // list keeps every map. SimpleAdapter's getItemId returns the position, so
                        // rows 2, 12 and 22 all read 2ATTRIB but have ids 2, 12 and 22.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 30 to 39. SimpleAdapter's getItem returns the map itself, so
                        // item 35 is the sixth map of this block, and its "title" is 5ATTRIB.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 40 to 49. Each map holds exactly two keys. HashMap iteration
                        // order does not matter, because SimpleAdapter fetches values by the keys
                        // in the from array.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 50 to 59. For example, the eighth map here, at position 57,
                        // carries 7ATTRIB.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 60 to 69. Each double-brace block is a distinct anonymous
                        // HashMap subclass created inside the list's initializer, so each map
                        // holds a reference to its enclosing list. That list, being created in
                        // onCreate, in turn refers back to the activity.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 70 to 79. getCount returns the list size, which is 100 after
                        // the last block. Appending a block at the end raises the count by ten
                        // without shifting any earlier position.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 80 to 89, the ninth run of the title cycle; position 84 here
                        // shows 4ATTRIB.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Positions 90 to 99, the last block, which brings the list to its final
                        // size of 100.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "0ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "1ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "2ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "3ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "4ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "5ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "6ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "7ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "8ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                        // Position 99, holding 9ATTRIB. The list is complete before it reaches the
                        // SimpleAdapter constructor, and nothing in this class adds to it
                        // afterwards.
                        add(new HashMap<String, Object>() {
                            {
                                put("title", "9ATTRIB");
                                put("icon", R.mipmap.ic_launcher);
                            }
                        });
                    }
                },
                android.R.layout.activity_list_item,
                new String[]{"title", "icon"},
                new int[]{android.R.id.text1, android.R.id.icon});

        ((CustomGridView) findViewById(R.id.customGridView_sharingDialog_content)).setAdapter(adapter);
    }

    /**
     * Takes only a View, which is the signature an android:onClick layout attribute requires. The
     * view must carry a tag under R.id.item_data, and a dialog must be held in the field; if
     * either is missing, the call throws NullPointerException.
     */
    public void onShareClicked(View v) {
        // Logs under the literal tag "TAG", using the item_data tag's toString() as the message.
        Log.d("TAG", v.getTag(R.id.item_data).toString());
        // dismissAllowingStateLoss lets the dismissal go through even after the activity's state
        // was saved, where plain dismiss would throw IllegalStateException. The trade-off is that
        // the dismissal can be lost if the activity is later restored.
        mSharingDialogFragment.dismissAllowingStateLoss();
        // Dropping the reference returns the field to its no-dialog state, the same as before the
        // first click.
        mSharingDialogFragment = null;
    }
}
