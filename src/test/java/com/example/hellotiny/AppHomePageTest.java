package com.example.hellotiny;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.valbetor.tiny.Tiny;

import static org.junit.Assert.assertEquals;

/** Behind the licence check, the app's start shows its home page (a process of its own: see pom's reuseForks). */
@RunWith(RobolectricTestRunner.class)
public class AppHomePageTest {

    @Test
    public void behindTheCheckTheHomePageShows() {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        List<String> texts = AppStartTest.startAndRead();
        assertEquals("Hello Tiny", texts.get(0));
    }
}
