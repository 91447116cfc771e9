/*
 * Runs the QQ ad and share helpers inside a Robolectric AppActivity. The ad test captures the
 * script's printed messages through ScriptMessages and checks the load, show, reward and reload
 * cycle. The share test reads the helper's log lines under the QqShare tag and parses the JSON
 * that follows the onComplete prefix.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdAndShareTest {
    @Test
    public void theAdLoadsShowsRewardsTheScriptAndReloadsOnClose() {
        QqAdvert.init(Robolectric.buildActivity(AppActivity.class).get());
        QqAdvert.initAd(1001);
        // try-with-resources puts System.out back even when an assertion fails inside the block.
        try (ScriptMessages script = new ScriptMessages()) {
            assertFalse(QqAdvert.isAdReady());
            QqAdvert.showAd(); // nothing loaded yet: this loads
            // Runs the posted main-thread work so the load started by showAd finishes before
            // isAdReady is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(QqAdvert.isAdReady());

            // With an ad ready, showing it must send exactly one reward message to the script.
            QqAdvert.showAd();
            assertEquals(List.of("eval AndroidAdapter.onReward()"), script.get());
            // closing the shown ad loaded the next one
            assertTrue(QqAdvert.isAdReady());
        }
    }

    @Test
    public void theShareCarriesTitleSummaryUrlAndOneOfSixImages() throws Exception {
        QqShare.init(Robolectric.buildActivity(AppActivity.class).get());
        QqShare.shareWebToFriends("https://example.com/invite", "Dora Town", "Come and play");
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QqShare");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("onComplete "));
        JSONObject shared = new JSONObject(logs.get(0).msg.substring("onComplete ".length()));
        assertEquals("Dora Town", shared.getString("title"));
        assertEquals("Come and play", shared.getString("summary"));
        assertEquals("https://example.com/invite", shared.getString("targetUrl"));
        // The image must be one of img0.jpg to img5.jpg, the six images the test name counts.
        assertTrue(shared.getString("imageUrl").matches(".*/img[0-5]\\.jpg"));
    }
}
