/*
 * Checks that a fresh start of the demo screen shows the version line and the login view, with the
 * data view hidden.
 */
package com.talrivio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.talrivio.activity.DemoActivity;
import com.talrivio.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void opensWithVersionAndLoginView() throws Exception {
        Host host = new Host();
        DemoActivity activity = host.start().get();
        // Runs the looper briefly so that any start-up work has finished before the views are
        // checked.
        host.settle(() -> false, 200);
        assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.data_view).getVisibility());
        host.close();
    }
}
