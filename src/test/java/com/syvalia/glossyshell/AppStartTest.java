package com.syvalia.glossyshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    @Test
    public void startDownloadsConfigAndOpensFirstTab() {
        ActivityController<GSTabsActivity> controller = TestSupport.launch();
        TestSupport.idleUntil(() -> GSManager.getInstance().getConfig() != null
                && controller.get().getSupportFragmentManager().findFragmentByTag("home") != null);
        assertNotNull(GSManager.getInstance().getConfig());
    }
}
