/*
 * Lists saved history entries from the "history" shared preferences and lets the user reopen one
 * or take a new photo. Each preference key names two files in the app's files directory, key.jpeg
 * and key.png, and every list row shows both. Picking a row loads the collection stored under that
 * key and copies key.jpeg to photo.jpeg on a background thread. It then finishes with RESULT_OK
 * and an Intent whose action is the key. The take button finishes with RESULT_OK and no data.
 */
package com.norleria.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norleria.android.Collection;
import com.norleria.android.FileUtils;
import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class HistoryActivity extends BaseAppCompatActivity {
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViewById(R.id.button_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.this.setResult(RESULT_OK);
                HistoryActivity.this.finish();
            }
        });
        // The cast is unchecked, so every value stored in the "history" preferences must be a
        // String; the row click splits valueAt(i) as a String.
        final Map<String, String> history = (Map<String, String>) PreferencesManager.getDefaultSharedPreferences(this, "history").getAll();

        // Copying the entries into an ArrayMap gives positional keyAt and valueAt access, so a
        // list position maps to an entry. ArrayMap orders keys by hash code, not by insertion
        // time.
        final ArrayMap<String, String> arm = new ArrayMap<>();
        arm.putAll(history);

        final ListView listView = (ListView) findViewById(R.id.hist_list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return arm.size();
            }

            @Override
            public Object getItem(int i) {
                return arm.valueAt(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                final String key = arm.keyAt(i);
                ImageView imageView1;
                // A new row caches its two image views as tags keyed by their own ids, so a
                // recycled row skips findViewById.
                if (view == null) {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history, viewGroup, false);
                    view.setTag(R.id.imageView11, view.findViewById(R.id.imageView11));
                    view.setTag(R.id.imageView12, view.findViewById(R.id.imageView12));
                }

                imageView1 = (ImageView) view.getTag(R.id.imageView11);
                imageView1.setImageURI(Uri.parse("file://" + new File(getFilesDir(), key + ".jpeg").getAbsolutePath()));
                imageView1 = (ImageView) view.getTag(R.id.imageView12);
                imageView1.setImageURI(Uri.parse("file://" + new File(getFilesDir(), key + ".png").getAbsolutePath()));

                return view;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String key = arm.keyAt(i);
                // The collection named by the key is loaded from the collections directory on the
                // UI thread, before the copy starts.
                Collection.load(FileUtils.getCollectionsDir(getApplicationContext()), key);

                arm.valueAt(i).split(",");
                // The copy runs off the UI thread. The result is set and the activity finished
                // from that thread after the copy, even when the copy threw an IOException.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            final InputStream inputStream = openFileInput(key + ".jpeg");
                            // MODE_PRIVATE replaces any earlier photo.jpeg with the chosen entry's
                            // image.
                            final OutputStream outputStream = openFileOutput("photo.jpeg", MODE_PRIVATE);
                            FileUtils.copyStreams(inputStream, outputStream);
                            inputStream.close();
                            outputStream.close();

                        } catch (IOException ignored) {
                        }

                        setResult(RESULT_OK, new Intent(key));
                        finish();
                    }
                }).start();
            }
        });
    }

    public final void onClick(View view) {

    }

}
