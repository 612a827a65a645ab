/*
 * Loads language packs from a mock server through TinyLanguageManger and checks that each key
 * lands in LangDBManager under its own language. It also checks that matchLang keeps a listed
 * language and sends an unlisted one to the default. NetTestSupport serves canned answers keyed by
 * path, and tearDown shuts its server down.
 */
package cn.valbetor.tiny.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.net.NetTestSupport;
import okhttp3.mockwebserver.MockResponse;

import static cn.valbetor.tiny.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;

/** Language packs from the IDE server and the fallback to the default language. */
@RunWith(RobolectricTestRunner.class)
public class UtilLanguageTest {
    private NetTestSupport web;

    @Before
    public void setUp() throws Exception {
        web = new NetTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        web.server.shutdown();
    }

    @Test
    public void idePacksAreStoredPerLanguageAndUnknownLanguagesFallBack() throws Exception {
        web.answers.put("/lang/en.js", new MockResponse().setBody("{\"hello\":\"Hello\",\"bye\":\"Bye\"}"));
        web.answers.put("/lang/zh-Hans.js", new MockResponse().setBody("{\"hello\":\"你好\"}"));
        TinyLanguageManger languages = TinyLanguageManger.getInstance();
        languages.setIDELangUrls(web.server.getHostName() + ":" + web.server.getPort());
        final boolean[] done = {false};
        // readLanguageWithIde is asynchronous, so waitFor polls the flag that its callback sets.
        languages.readLanguageWithIde(() -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals("Hello", LangDBManager.INSTANCE.getLang("en", "hello").getValue());
        assertEquals("Bye", LangDBManager.INSTANCE.getLang("en", "bye").getValue());
        assertEquals("你好", LangDBManager.INSTANCE.getLang("zh-Hans", "hello").getValue());

        // the app lists en and zh-Hans, with zh-Hans as its default
        assertEquals("en", languages.matchLang("en"));
        assertEquals("zh-Hans", languages.matchLang("fr"));
    }
}
