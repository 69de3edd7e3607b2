/*
 * Drives the "openSupport" call on the walkperks/native channel through Phone against a
 * Robolectric MainActivity, then checks what it started: SupportActivity with the URL in the
 * "support_url" extra, an ACTION_VIEW intent for other https links, or nothing for refused links.
 * A last case starts SupportActivity directly with a URL that is not a support page and expects it
 * to finish at once.
 */
package io.localdemo.cashwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "openSupport": support pages in SupportActivity, other https links in a browser. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
  private static final String CHANNEL = "walkperks/native";

  @Test
  public void supportUrlOpensInSupportActivity() throws Exception {
    MainActivity activity = Phone.open();
    // A true value means a page was opened. The shadow's getNextStartedActivity then takes the
    // intent that startActivity queued.
    assertEquals(true, Phone.call(activity, CHANNEL, "openSupport", "https://help.localdemo.io/faq").value);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(SupportActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://help.localdemo.io/faq", started.getStringExtra("support_url"));

    SupportActivity support = Robolectric.buildActivity(SupportActivity.class, started).setup().get();
    // SupportActivity must put its WebView as the first child under android.R.id.content, or this
    // cast fails.
    WebView web = (WebView) ((ViewGroup) support.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://help.localdemo.io/faq", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void otherLinksGoToTheBrowserOnlyWhenSafe() throws Exception {
    MainActivity activity = Phone.open();
    assertEquals(true, Phone.call(activity, CHANNEL, "openSupport", "https://example.com/help").value);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

    // Plain http, a URL with user info before the host, and null must each answer false.
    for (String refused : new String[] { "http://localdemo.io/help", "https://me@localdemo.io/help", null }) {
      assertEquals(refused, false, Phone.call(activity, CHANNEL, "openSupport", refused).value);
    }
    // The earlier ACTION_VIEW intent was already taken off the queue, so null here means no
    // refused call started anything.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void supportActivityFinishesOnOtherUrls() {
    // The host only begins with localdemo.io and belongs to example.com, so setup must finish the
    // activity rather than load the page.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
        .putExtra("support_url", "https://localdemo.io.example.com/");
    assertTrue(Robolectric.buildActivity(SupportActivity.class, intent).setup().get().isFinishing());
  }
}
