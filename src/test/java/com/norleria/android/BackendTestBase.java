package com.norleria.android;

import backend.Backend;
import org.junit.After;
import org.junit.Before;

/** A test of the app with its backend (the stand-in) running. */
public abstract class BackendTestBase extends AppTestBase {

    protected Backend mBackend;

    @Before
    public void startBackend() throws Exception {
        mBackend = Backend.start();
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }
}
