/*
 * Starts ArticleActivity offline from a fresh app and checks what its first launch sets up: the
 * application class, the action bar, the drawer with its navigation fragment, the logo fragment in
 * the container, and a start of WorkerService with the about-page download action.
 */
package de.raldeza.fchwls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.service.WorkerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLogoScreenAndDrawerAndAsksForTheAboutPage() throws Exception {
        // Offline, so nothing asks for a region before these checks.
        TestSupport.freshApp(false);
        ArticleActivity activity = Robolectric.setupActivity(ArticleActivity.class);

        assertTrue(RuntimeEnvironment.getApplication() instanceof FchwlsApplication);
        assertNotNull(activity.getActionBar());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof ArticleActivity.LogoFragment);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.navigation_drawer));
        // Takes the first service the activity started, which must be the about-page download.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(WorkerService.class.getName(), service.getComponent().getClassName());
        assertEquals("de.raldeza.fchwls.systemsensor.action.DOWNLOAD_ABOUT", service.getAction());
    }
}
