package com.norleria.android.fragments;

import android.content.Context;
import android.os.Bundle;

import com.galnevik.internal.baseui.DisposableLoaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A helping loader, to obtain the list of profiles.
 */
public class ProfilesLoader extends DisposableLoaders.BundleLoader {
    /**
     * Data key to pass a profile (aka default profile, aka myFace) to fetch the correct profile list.
     */
    static final String CURRENT_PROFILE_KEY = "curprofile";

    /**
     * Data key to deliver the list of found profiles.
     */
    static final String PROFILE_LIST_KEY = "proflist";


    /**
     * A constructor.
     * @param context    context.
     * @param args    arguments, with current profile.
     */
    public ProfilesLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Bundle loadInBackground(Bundle args) {
        // Searches the app files directory recursively for ".ser" files.
        File baseDir = getContext().getFilesDir();
        String current =  args.getString(CURRENT_PROFILE_KEY);
        String[] extensions = new String[] { "ser" };
        List<File> files = (List<File>) FileUtils.listFiles(baseDir, extensions, true);
        ArrayList<String> resList = new ArrayList(files.size());
        for (File file : files) {
            // replace changes every ".ser" in the absolute path, not only the extension.
            String profileIcon = file.getAbsolutePath().replace(".ser",".jpg");
            // Matches the current id anywhere in the path, so any profile whose path contains it
            // is left out. A null id throws here.
            if (!profileIcon.contains(current)) {
                resList.add(profileIcon);
            }
        }
        Bundle res = new Bundle();
        res.putStringArrayList(PROFILE_LIST_KEY,resList);
        return res;
    }
}
