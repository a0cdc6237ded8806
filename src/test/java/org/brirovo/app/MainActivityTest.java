package org.brirovo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarrage() {
        Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.brirovo.app");
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
        WebView vue = activite.findViewById(R.id.vue);
        assertEquals(View.VISIBLE, activite.findViewById(R.id.ossature).getVisibility());
        assertEquals("https://academie.example/app.html", shadowOf(vue).getLastLoadedUrl());
    }
}
